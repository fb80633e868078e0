package com.lanvebex.dojobservices;

import com.lanvebex.derivedoutput.dointerfaces.EnoConverterAttr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One derived output job
 */
public class DOJobInfo {
	private final String _objectId;
	private final String _physicalId;
	private final Map<String, String> _attributes;
	private final Map<String, String> _converterAttrs = new LinkedHashMap<String, String>();

	/**
	 * @param objectId the job's own id
	 * @param physicalId id of the object the job was looked up for
	 * @param attributes the job's attributes
	 */
	public DOJobInfo(String objectId, String physicalId, Map<String, String> attributes) {
		_objectId = objectId;
		_physicalId = physicalId;
		_attributes = attributes;
		for (EnoConverterAttr attr : EnoConverterAttr.parse(attributes.get("converterAttributes"))) {
			_converterAttrs.put(attr.get_attrName(), attr.get_attrValue());
		}
	}

	public String getJobName() {
		return _attributes.getOrDefault("name", "");
	}

	public String getStatus() {
		return _attributes.getOrDefault("status", "");
	}

	public String getTargetType() {
		return _attributes.getOrDefault("targetType", "");
	}

	public String getRuleId() {
		return _attributes.getOrDefault("ruleId", "");
	}

	public String getAlias() {
		return _attributes.getOrDefault("alias", "");
	}

	public String getObjectId() {
		return _objectId;
	}

	public String getPhysicalId() {
		return _physicalId;
	}

	/** @return the value of the job's converter parameter, or null where the job lacks it */
	public String getConverterAttrValue(String name) {
		return _converterAttrs.get(name);
	}

	/** @return the names of the job's converter parameters, in the order the job holds them */
	public Set<String> getConverterAttrsNameSet() {
		return _converterAttrs.keySet();
	}
}
