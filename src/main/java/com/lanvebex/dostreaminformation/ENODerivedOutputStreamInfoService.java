package com.lanvebex.dostreaminformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Reads the derived output streams of objects from the database
 */
public class ENODerivedOutputStreamInfoService {
	public static final String REL_REPRESENTATION = "Representation";
	public static final String REL_DERIVED_OUTPUT_FILE = "DerivedOutputFile";
	public static final List<String> STREAM_REL_TYPES = Arrays.asList("DerivedOutput", "Linkable");

	private final Context _Context;
	/** Each representation listed in place of a requested id, mapped to that id. */
	private final Map<String, String> _repRef = new LinkedHashMap<String, String>();

	public ENODerivedOutputStreamInfoService(Context context) {
		_Context = context;
	}

	/**
	 * Streams of the given ids through every stream relationship type
	 */
	public Map<String, List<ENODOStream>> getDerivedOutputInformation(List<String> ids, List<String> attributes, boolean navigate) {
		return getDerivedOutputInformation(ids, attributes, navigate, new ArrayList<String>());
	}

	/**
	 * @param ids requested object ids
	 * @param attributes names of the attributes to return with each stream
	 * @param navigate whether an id is replaced by its representations
	 * @param streamRelTypes relationship types from an object to its derived outputs, all of them
	 *        when empty
	 * @return the streams by object id, in the order of the requested ids, with an empty list
	 *         for an id without streams
	 */
	public Map<String, List<ENODOStream>> getDerivedOutputInformation(List<String> ids, List<String> attributes, boolean navigate,
			List<String> streamRelTypes) {
		List<String> relTypes = streamRelTypes.isEmpty() ? STREAM_REL_TYPES : streamRelTypes;
		Map<String, List<ENODOStream>> streamsById = new LinkedHashMap<String, List<ENODOStream>>();
		for (String id : ids) {
			BusinessObject object = new BusinessObject(id);
			List<BusinessObject> representations = navigate ? object.getRelatedObjects(_Context, REL_REPRESENTATION)
					: new ArrayList<BusinessObject>();
			if (representations.isEmpty()) {
				streamsById.put(id, getStreams(object, attributes, relTypes));
			}
			for (BusinessObject representation : representations) {
				_repRef.put(representation.getObjectId(), id);
				streamsById.put(representation.getObjectId(), getStreams(representation, attributes, relTypes));
			}
		}
		return streamsById;
	}

	/**
	 * @return the representation ids that replaced requested ids, mapped to those ids
	 */
	public Map<String, String> getRepRef() {
		return _repRef;
	}

	private List<ENODOStream> getStreams(BusinessObject object, List<String> attributes, List<String> relTypes) {
		List<ENODOStream> streams = new ArrayList<ENODOStream>();
		Map<String, String> objectAttributes = object.getAttributeValues(_Context);
		String modified = objectAttributes.get("modified");
		Map<String, String> objectSelection = select(objectAttributes, attributes);
		for (String relType : relTypes) {
			for (BusinessObject derivedOutput : object.getRelatedObjects(_Context, relType)) {
				Map<String, String> doAttributes = derivedOutput.getAttributeValues(_Context);
				boolean isSync = modified != null && modified.equals(doAttributes.get("sourceModified"));
				Map<String, String> doSelection = select(doAttributes, attributes);
				for (BusinessObject file : derivedOutput.getRelatedObjects(_Context, REL_DERIVED_OUTPUT_FILE)) {
					Map<String, String> fileAttributes = file.getAttributeValues(_Context);
					List<Map<String, String>> otherAttributes = Arrays.asList(objectSelection, doSelection,
							select(fileAttributes, attributes));
					streams.add(new ENODOStream(derivedOutput.getObjectId(), file.getObjectId(), fileAttributes, isSync, otherAttributes));
				}
			}
		}
		return streams;
	}

	private static Map<String, String> select(Map<String, String> values, List<String> names) {
		Map<String, String> selected = new LinkedHashMap<String, String>();
		for (String name : names) {
			if (values.containsKey(name)) {
				selected.put(name, values.get(name));
			}
		}
		return selected;
	}
}
