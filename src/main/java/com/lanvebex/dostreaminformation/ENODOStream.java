package com.lanvebex.dostreaminformation;

import com.lanvebex.derivedoutput.dointerfaces.EnoConverterAttr;

import java.util.List;
import java.util.Map;

/**
 * One stream, that is one file of a derived output
 */
public class ENODOStream {
	private final String _DOID;
	private final String _DOFID;
	private final Map<String, String> _fileAttributes;
	private final boolean _synchroStatus;
	private final List<EnoConverterAttr> _converterAttributes;
	private final List<Map<String, String>> _otherAttributes;

	/**
	 * @param doId id of the derived output
	 * @param dofId id of the derived output file
	 * @param fileAttributes attributes of the derived output file
	 * @param synchroStatus whether the derived output is in sync with its object
	 * @param otherAttributes requested attributes of the object, the derived output and the file
	 */
	public ENODOStream(String doId, String dofId, Map<String, String> fileAttributes, boolean synchroStatus,
			List<Map<String, String>> otherAttributes) {
		_DOID = doId;
		_DOFID = dofId;
		_fileAttributes = fileAttributes;
		_synchroStatus = synchroStatus;
		_converterAttributes = EnoConverterAttr.parse(fileAttributes.get("converterAttributes"));
		_otherAttributes = otherAttributes;
	}

	public String getName() {
		return _fileAttributes.getOrDefault("filename", "");
	}

	/** @return the title, or null when the file has none */
	public String getTitle() {
		return _fileAttributes.get("title");
	}

	public String getFormat() {
		return _fileAttributes.getOrDefault("format", "");
	}

	public String getConverter() {
		return _fileAttributes.getOrDefault("converter", "");
	}

	public String getStreamId() {
		return _fileAttributes.getOrDefault("streamId", "");
	}

	public boolean getVisibility() {
		return Boolean.parseBoolean(_fileAttributes.get("visible"));
	}

	public boolean getDownloadable() {
		return Boolean.parseBoolean(_fileAttributes.get("downloadable"));
	}

	public boolean isExternal() {
		return Boolean.parseBoolean(_fileAttributes.get("isExternal"));
	}

	public boolean getDeletable() {
		return Boolean.parseBoolean(_fileAttributes.get("deletable"));
	}

	public boolean getSynchroStatus() {
		return _synchroStatus;
	}

	public String getDOID() {
		return _DOID;
	}

	public String getDOFID() {
		return _DOFID;
	}

	public List<EnoConverterAttr> get_converterAttributes() {
		return _converterAttributes;
	}

	public List<Map<String, String>> get_otherAttributes() {
		return _otherAttributes;
	}
}
