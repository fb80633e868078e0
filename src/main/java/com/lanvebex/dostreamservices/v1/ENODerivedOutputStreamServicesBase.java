/*
 * Serves REST requests for derived output streams of the objects whose physical ids a JSON body
 * lists. Both public entry points follow the same order: InitializeService picks the context and
 * starts a transaction, ParseJsonRequest fills the shared id and attribute lists,
 * ENODerivedOutputStreamInfoService is queried, a JSON writer builds the payload, and
 * FinalizeService commits. WriteDOStream reads the attribute list that ParseJsonRequest stored, so
 * parsing must come before writing. The job variant also fetches job status through
 * PLMDerivedFormatJobServices and can filter streams and jobs by format. It then attaches each
 * pending job to a stream with the same format and converter parameters, or emits the job as its
 * own stream entry.
 */
package com.lanvebex.dostreamservices.v1;

import com.lanvebex.derivedoutput.docommonservices.ENODORestServiceManager;
import com.lanvebex.derivedoutput.docommonservices.ENODOWebServiceConstants.ENOJobStatus;
import com.lanvebex.derivedoutput.dointerfaces.EnoConverterAttr;
import com.lanvebex.dojobservices.DOJobInfo;
import com.lanvebex.dojobservices.PLMDerivedFormatJobServices;
import com.lanvebex.dostreaminformation.ENODOStream;
import com.lanvebex.dostreaminformation.ENODerivedOutputStreamInfoService;
import com.lanvebex.platform.model.CommonWebException;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.servlet.Framework;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Description:  ENODerivedOutputStreamServicesBase : Base Service to retrieve DerivedOutput Info.
 *
 *  Input Payload description:
 *  Json object with two parameters:
 *  - "ids": an array of physical id
 *  - "attributes": list of attributes for the REST response
 *
 *  Example:
 *   {
 *       "ids": [
 *                 "ePhyId1","ephyId2"
 *              ],
 *       "attributes": [
 *                        "filename","title","format"
 *                     ]
 *   }
 *
 *  Response description:
 *  Json Object per input object having the following attributes:
 *  - "streams": Array of DerivedOutput information including attributes + Streams Info
 *  Response Example 
 *  {
 *      "ids": [
 *                {
 *                    "id": 968272.44595.19100.42131,
 *                    "streams":
 *                               [
 *                               {
 *                                   "filename":"file name",
 *                                   "title":"title of file",
 *                                   "converter":"converter1 name",
 *                                   "format":"format type"
 *                               },
 *                               ]
 *                  }
 *              ]
 *   }
 */
public class ENODerivedOutputStreamServicesBase {
	private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputStreamServicesBase.class);

	// status codes
	private static final int CED_ERROR_OK = 0;
	/**
	 * Internal status codes, kept separate from HTTP codes: InitializeService yields OK or
	 * SESSION, while ParseJsonRequest and the lookup steps yield OK or ERROR; the public methods
	 * map these to 300, 400 or 500 responses.
	 */
	private static final int CED_ERROR_SESSION = 1;
	private static final int CED_ERROR_ERROR = -1;

	/**
	 * Replaced by the request's frame context when the request has no logged-in session. The
	 * transaction started on it is committed by FinalizeService once the response is built.
	 */
	private Context _Context;

	// Json variables
	public static final String ID = "id";
	/**
	 * Key that carries the raw key of the stream info map next to "id", which carries the
	 * cross-referenced id; the job response always writes it, the plain response only on request.
	 */
	public static final String RepID = "repId";
	/**
	 * Used both as the input key for the id array and as the top-level key of the response array.
	 */
	public static final String IDS = "ids";
	
	/**
	 * Input key whose names drive the optional fields WriteDOStream writes for each stream.
	 */
	public static final String ATTRIBUTES = "attributes";
	public static final String STREAMS = "streams";
	/**
	 * The JSON key is "filename", not "name"; "name" is NAMEKEY, which is used inside converter
	 * parameter entries and job entries.
	 */
	public static final String NAME = "filename";
	public static final String TITLE = "title";
	public static final String FORMAT = "format";
	public static final String DISPLAY = "visible";
	public static final String CONVERTER ="converter";
	public static final String DOWNLOAD = "downloadable";
	public static final String SYNC = "isSync";
	public static final String EXTERNAL = "isExternal";
        /**
         * Has two roles: a requested attribute with this name turns on converter parameter output,
         * and the same string is the key of the resulting array.
         */
        public static final String CONVERTERATTR = "parameters";
        public static final String NAMEKEY = "name";
        public static final String VALUEKEY = "value";
	/**
	 * Prefix of the resource bundle key for a parameter's display name; for an attribute named
	 * "Quality" the key looked up is "emxDerivedFormatManagement.parameter.name.Quality".
	 */
	public static final String NLSParamName = "emxDerivedFormatManagement.parameter.name.";
	/**
	 * Prefix of the resource bundle key for a parameter value's display text, joined with the raw
	 * value in the same way as NLSParamName.
	 */
	public static final String NLSParamValue = "emxDerivedFormatManagement.parameter.value.";
	/**
	 * Keys of the localized name and value added next to the raw name and value of each converter
	 * parameter entry.
	 */
	public static final String NLSNAMEKEY = "displayName";
	public static final String NLSVALUEKEY = "displayValue";
	public static final String DELETABLE = "deletable";
	public static final String JOBS ="jobs";
	public static final String DO_ID = "DO_ID";
	public static final String DOF_ID = "DOF_ID";
	/**
	 * Input Json Parsing structures
	 */

	// Input parameter objects
	private List<String> _lstPhysicalids = null;  // Physical IDs
	/**
	 * Both lists are set by ParseJsonRequest, to an empty list when the key is missing, and read
	 * later in the same request; _lstAttributes is read by WriteDOStream for every stream written.
	 */
	private List<String> _lstAttributes = null;  // attributes of DerivedOutput



	/**
	 * Constructor :
	 * @param context
	 */
	public ENODerivedOutputStreamServicesBase(Context context)
	{
		super();
		// This context is kept for a logged-in request; InitializeService replaces it with the
		// frame context otherwise.
		_Context = context;
	}

    /**
     * Initialize service
     * @return CED_ERROR_OK on success, CED_ERROR_SESSION otherwise
     */
    protected int InitializeService (HttpServletRequest  httpServletRequest, boolean isMutationNeeded) 
	{
        // Every failure, whether a WebApplicationException or any other exception, is reported as
        // CED_ERROR_SESSION, so callers only have to tell OK from not OK.
        try
        {
			_log.debug("Start Initializing Service");
			// Get the context data within authenticated HTTP Request
            if (!(Framework.isLoggedIn(httpServletRequest))) {
				
				_log.debug("Context is initialized with frame context API");
				// The context passed to the constructor is kept when the request is logged in; it
				// is replaced only here.
				_Context =  Framework.getFrameContext(httpServletRequest);	
				
			}

			// Starts Transaction
			if(_Context != null)
			{
				// Committed by FinalizeService once the response is built.
				_Context.start(true);
			}
        }

        catch( WebApplicationException ex ){

            _log.error(" ERROR: Can not authenticate the session", ex);

            return (CED_ERROR_SESSION);
        }
        catch (Exception ex)
        {
            _log.error(" Can not start the context", ex);
        	return (CED_ERROR_SESSION);
        }
        
        _log.debug("End Initializing Service");
        
        return (CED_ERROR_OK);
    }

    /**
     * Finalize  service
     */
    protected void FinalizeService(boolean bCommit)
    {
    	// Commits only when bCommit is true and a transaction is active; when bCommit is false
    	// nothing is done and the transaction is left as it is.
    	try
    	{
            _log.debug("Start Finalizing Service");

    		if(_Context != null && _Context.isTransactionActive()) {
    				if (bCommit) {
    					_Context.commit();
                        _log.debug("Transaction is committed");
    				}
            }

    	}
    	catch(MatrixException ex)
    	{
    		_log.error(" Can not commit / abort context ", ex);
    	}
		
        _log.debug("End Finalizing Service");
    }

	/**
     * This method is to validate json Input Stream and to extract the Physical IDs inside the Stream
     * @param jsonInputStream
	 * @return Ok = 0 / Failure otherwise
     */
    private int ParseJsonRequest(InputStream jsonInputStream)  throws JsonException   , IllegalStateException
    {
        // Status becomes OK only once the "ids" array has been read, so a body without "ids" is
        // reported as an error even though both lists are still set; for example
        // {"attributes":["title"]} returns ERROR.
        _log.debug(" ParseJsonRequest - enter");

        int status = CED_ERROR_ERROR;
    
		// Read json Payload
		JsonReader  jsonReader = Json.createReader(jsonInputStream);
		if (jsonReader == null) { // safety          
			_log.error("Failed to init a JsonReader from the input payload");
			return CED_ERROR_ERROR;
		}

        JsonObject j = null;
        try{
        	// Read failures are logged here rather than thrown, so j stays null and the method
        	// returns ERROR.
        	j = jsonReader.readObject();      
        } catch(JsonException e) {
			_log.error(" JsonException : Can not read JSON Input Stream ", e);
        } catch(IllegalStateException e1) {
			_log.error(" IllegalStateException : Can not read JSON Input Stream ",e1 );
        }
        
        if( j == null) {
            return CED_ERROR_ERROR;
        }

        try {
            if( j.getValueType() == JsonValue.ValueType.OBJECT) {
                /**
                 * Parse the physical ID array
                 */
            	if(j.containsKey(IDS)){

            		 // getJsonArray and getString throw ClassCastException when "ids" is not an
            		 // array or an element is not a string; for example "ids":[1] falls into the
            		 // catch at the end and returns ERROR.
            		 JsonArray _jarrayIDs = j.getJsonArray(IDS);        		 
            		 int siz = _jarrayIDs.size();
            		 this._lstPhysicalids = new ArrayList<String> (siz);
                     _log.debug("The number of ids is: {}", siz);

                     for (int i=0; i<siz; i++) {
                    	 String pid = _jarrayIDs.getString(i);
                    	 this._lstPhysicalids.add(pid);
                     }
                     // An empty array still counts as success: {"ids":[]} gives OK with no ids to
                     // look up.
                     status = CED_ERROR_OK;
            	} else {
               		_log.error("No Physical IDs in input payload");
               		// An empty list rather than null lets the later loops over the ids run without
               		// a null check.
               		_lstPhysicalids = new ArrayList<String> ();
            	}

                /**
                 *  Parse the attribute array 
                 */

            	if(j.containsKey(ATTRIBUTES)){

            		 JsonArray _jarrAttributesName = j.getJsonArray(ATTRIBUTES);        		 
            		 int siz = _jarrAttributesName.size();
            		 this._lstAttributes = new ArrayList<String> (siz);

                     for (int i=0; i<siz; i++) {
                    	 String attrName = _jarrAttributesName.getString(i);
                    	 _log.debug("Attribute name is:{}", attrName);
                    	 this._lstAttributes.add(attrName);
                     }
                    
            	} else {
               		_log.error("No Attributes in input payload");
               		// With no attributes requested, WriteDOStream writes only its fixed fields for
               		// each stream.
               		_lstAttributes = new ArrayList<String> ();
            	}
            } 

        } catch (Exception ex) {
        	
			// Any failure, including one in the attribute array after the ids were read, resets
			// the status to ERROR.
			_log.error(" Can not ParseJsonRequest", ex);
  		  
        	status = CED_ERROR_ERROR;   		  
        }
        _log.debug(" ParseJsonRequest  - exit with status = {}", status);
        
		return status;
    }

    /**
     * This method returns DerivedOutput Info in  JSON form
     * @param lstDerivedoutputInfo
	 * @param repId - cross referencing map
	 * @return JSON String 
     */
	private String WriteJSONResponse(Map<String, List<ENODOStream>> lstDerivedoutputInfo, Map<String,String> repId, boolean isRequestRepId)
    {
		  _log.debug(" WriteJSONResponse - enter with {} entries", lstDerivedoutputInfo.size());
		  
	       // Builds {"ids":[{"id":..., "repId":..., "streams":[...]}]} with one entry per key of
	       // the map, in the map's iteration order; a null map gives "{}".
	       JsonObjectBuilder builder =  Json.createObjectBuilder();
	       
	       if  (lstDerivedoutputInfo!= null)	{
	    		  JsonArrayBuilder idsPayload = Json.createArrayBuilder(); 
	     	       Iterator<String> streamsetIterator = lstDerivedoutputInfo.keySet().iterator();
	     	       
	     	       while(streamsetIterator.hasNext()) {
	     	    	   JsonObjectBuilder idPayload = Json.createObjectBuilder();
	     	    	   String streamId = streamsetIterator.next();
					   
					   // check replaced id cross refrencing
					   String newStreamId =  null;
					   // When repId maps this key to another id, that id goes into "id" and the
					   // key itself into "repId"; for example, key "R1" with repId {"R1":"P1"}
					   // gives id "P1" and repId "R1", and a key with no mapping is written
					   // unchanged.
					   if (repId != null) {
						   newStreamId = repId.get(streamId);
					   }
					   if (newStreamId == null) newStreamId = streamId;

					   idPayload.add(ID, newStreamId);
   				       if (isRequestRepId){
						  idPayload.add(RepID, streamId);
					   }
					   List<ENODOStream>  streamSet = lstDerivedoutputInfo.get(streamId);
	     	    	   
	     	    	   JsonArrayBuilder streamsPayload = Json.createArrayBuilder(); 
	     	    	   
	     	    	   // A null stream list still produces an empty "streams" array for that id.
	     	    	   if (streamSet!= null) {
	     	    		  Iterator<ENODOStream> streamIterator = streamSet.iterator();
	     	    		  while (streamIterator.hasNext()){
	     	    			 ENODOStream stream = streamIterator.next();
	     	    			  
	     	    			 streamsPayload.add(WriteDOStream(stream));
	     	    		  }
	     	    	   }
	     	    	   
	     	    	  idPayload.add(STREAMS, streamsPayload);
	     	    	  idsPayload.add(idPayload);
	     	       }
	     	       
	     	      builder.add(IDS, idsPayload);
	       }
	       _log.debug(" WriteJSONResponse - exit");

		   return (builder.build().toString() );
    }

	/**
	 * Write Stream information as requested in the input
	 * @param stream
	 * @return
	 */
	private JsonObjectBuilder WriteDOStream(ENODOStream stream){
 		 // Writes the fixed fields first, then one optional field for each requested attribute
 		 // name; name, format, DO_ID and DOF_ID are added unconditionally, and
 		 // JsonObjectBuilder.add rejects null values, so these getters must return non-null.
 		 JsonObjectBuilder builder =  Json.createObjectBuilder();
	     
	     String name = stream.getName();
	     String title = stream.getTitle();
	     String targetFormat = stream.getFormat();
	     boolean isSynchro = stream.getSynchroStatus();
		 String domid = stream.getDOID();
		 String dofid = stream.getDOFID();

	     builder.add(NAME, name);
	     if(title != null) {
	    	 builder.add(TITLE,title);
	     }
	     builder.add(FORMAT,targetFormat);
	     builder.add(DISPLAY,stream.getVisibility());
	     builder.add(DOWNLOAD, stream.getDownloadable());
	     builder.add(SYNC, isSynchro);
	     builder.add(EXTERNAL, stream.isExternal());
	     builder.add(DELETABLE, stream.getDeletable());
         builder.add(CONVERTER,stream.getConverter());
	     // This key is a literal and not one of the constants; writeJobToStreamJSON writes the
	     // same key using the job alias.
	     builder.add("streamId", stream.getStreamId());

		 builder.add(DO_ID, domid);
		 builder.add(DOF_ID, dofid);

		 List<Map<String, String>> othersAttrsMapList = stream.get_otherAttributes();
		 
		 // Depends on ParseJsonRequest having set _lstAttributes for this request; each requested
		 // name can add converter parameters and a value from the other-attribute maps.
		 for (String attrName: _lstAttributes) {
			 _log.debug("From WriteJSONResponse attr name is :{}", attrName);
			 
			 // Check if the attribute is Converter Attributes
			 if (attrName.equals(CONVERTERATTR) && stream.getDownloadable())  {

				List<EnoConverterAttr> converterAttrs = stream.get_converterAttributes(); 
				
			  	if (!converterAttrs.isEmpty()) {
			  		
			  		JsonArrayBuilder converterAttrArrayBuilder = Json.createArrayBuilder();
     			       JsonObjectBuilder jsonParamObjectBuilder =  Json.createObjectBuilder();
	     			  for (EnoConverterAttr converterAttr : converterAttrs) {
	     				 
	     				  jsonParamObjectBuilder.add(NAMEKEY, converterAttr.get_attrName());
	     				  jsonParamObjectBuilder.add(VALUEKEY, converterAttr.get_attrValue());

	     				  try {
							// Looks up the localized name and value text for the context's
							// language; when the returned text equals the lookup key (compared
							// ignoring case), the raw name or value is used instead.
							String paramName = EnoviaResourceBundle.getProperty(_Context, 
									"eServiceSuiteDerivedFormatManagement",
									NLSParamName + converterAttr.get_attrName(), _Context.getLocale().getLanguage());
							
							String paramValue = EnoviaResourceBundle.getProperty(_Context, 
									"eServiceSuiteDerivedFormatManagement",
									NLSParamValue + converterAttr.get_attrValue(), _Context.getLocale().getLanguage());
							
							// In case the display name/value isn't found in the NLS file, set it to the value.
							paramName = paramName.equalsIgnoreCase(NLSParamName + converterAttr.get_attrName()) ? 
									converterAttr.get_attrName() : paramName;
							
							// Example: for a value "High" with no bundle text, the returned text
							// equals "emxDerivedFormatManagement.parameter.value.High", so
							// displayValue becomes "High".
							paramValue = paramValue.equalsIgnoreCase(NLSParamValue + converterAttr.get_attrValue()) ? 
									converterAttr.get_attrValue() : paramValue;
							
					        jsonParamObjectBuilder.add(NLSNAMEKEY, paramName);
					        jsonParamObjectBuilder.add(NLSVALUEKEY, paramValue);
					        
						} catch (FrameworkException e) {
							// If the lookup fails, the entry keeps its raw name and value but gets
							// no displayName or displayValue.
							e.printStackTrace();
						}

				        converterAttrArrayBuilder.add(jsonParamObjectBuilder);
				       
	     				 _log.debug("EnoConverterAttr name is:{}; value is:{}", converterAttr.get_attrName(), converterAttr.get_attrValue());
	     			  }

	     			 builder.add(CONVERTERATTR, converterAttrArrayBuilder);
  			     }
			 }

			 // Every map is checked; JsonObjectBuilder.add replaces an existing key, so when
			 // several maps hold the attribute the last one wins, and a requested name such as
			 // "format" overwrites the fixed field written above.
			 for(Map<String, String> attrMap :othersAttrsMapList){
		    		
			 		String attrValue = attrMap.get(attrName);
			 		
			 		if (attrValue != null) {
			 			builder.add(attrName, attrValue);
			 		} 	
			 }
		 }
		
		 return builder;       
	}
	  
    /**
     * This method returns information of given derived output Stream
     * @param httpServletRequest
     * @return
     */
    public Response getStreamInformation( HttpServletRequest httpServletRequest, boolean returnDerivedOutputs, boolean isRequestRepid) throws CommonWebException
    {
    	_log.debug(" getStreamInformation without formats - enter");
		// Passes an empty, mutable formats list to the full overload; its effect depends on
		// ENODerivedOutputStreamInfoService.
		List<String>  formats = new ArrayList<String>();

    	return getStreamInformation(httpServletRequest, returnDerivedOutputs, isRequestRepid, formats);
	}

	    /**
     * This method returns information of given derived output Stream
     * @param httpServletRequest
     * @return
     */
    public Response getStreamInformation( HttpServletRequest httpServletRequest, boolean returnDerivedOutputs, boolean isRequestRepid, List<String> formats) throws CommonWebException
    {
    	_log.debug(" getStreamInformation - enter with formats {}", formats);
        // Status moves through the steps in order, and each later step runs only while it is still
        // CED_ERROR_OK.
        int status = CED_ERROR_ERROR;
        Response response = null;

		/**
		 * Step 1: Initialize Service and Retrieve enjoyed Context
		 */
        status = InitializeService(httpServletRequest,true);
        
        if( status != CED_ERROR_OK ){

        	_log.debug(" getStreamsInfo - exit");

			_log.warn("ERROR 300 : Failure Initialize service");

			// A context failure is answered with 300 and the request body is never read.
			response = Response.status(300).build();                                // (Multiple Choices)
			return response;
        }
        
        /**
		 * Step 2: Parse Json input Data
		 */
        try {
            // The request body is the JSON payload described in the class comment.
            status = this.ParseJsonRequest(httpServletRequest.getInputStream()) ;
            if(status != CED_ERROR_OK){

				_log.warn("ERROR 400 : Failure reading Json input stream");
				// The error status makes the lookup below be skipped, so this 400 is what the
				// caller receives.
				response = Response.status(400).build();                            // (Error - Bad request)
            }
        } catch (Exception ex) {
			_log.error(" Can not get Input Stream", ex);
        	status = CED_ERROR_ERROR;   		  
        }         
   
        // Stays empty unless the lookup and the JSON writing succeed.
        String retPayloadStr = new String();
        Map<String, List<ENODOStream>>  outDerivedoutputInfo = null;
	    if( status == CED_ERROR_OK ){

	    	   ENODerivedOutputStreamInfoService  returnstreamInfo =new ENODerivedOutputStreamInfoService(_Context);

	    	   try {
	    		   // Uses the ids and attributes stored by ParseJsonRequest; returnDerivedOutputs
	    		   // and formats are passed through unchanged.
	    		   outDerivedoutputInfo = returnstreamInfo.getDerivedOutputInformation(_lstPhysicalids, _lstAttributes, returnDerivedOutputs,formats);
	    		   _log.debug("Response: \n {}",returnstreamInfo);
	    		   // getRepRef supplies the cross-reference map that turns map keys back into the
	    		   // ids written as "id".
	    		   retPayloadStr = this.WriteJSONResponse(outDerivedoutputInfo,returnstreamInfo.getRepRef(), isRequestRepid);

				} catch (Exception ex) {
					_log.error(" Can not get Derived Output Information", ex);     	 
					status = CED_ERROR_ERROR;
					// Any lookup or serialization failure becomes a 500 without a body.
					response = Response.status(500).build();                         // (Internal Server Error)
				}
	    }
        _log.debug(" getStreamInformation");

        if( status == CED_ERROR_OK ){

			// Successful responses carry the no-cache header from ENODORestServiceManager.
			response = Response.ok(retPayloadStr, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();
        }
        // Runs after the 400 and 500 paths too, so the transaction started in InitializeService is
        // committed in every case that got past initialization.
        FinalizeService(true);

        return response;
    }

		    /**
     * This method returns information on given derived output Stream and the corresponding Jobs
     * @param httpServletRequest
     * @return
     */
    public Response getStreamAndJobInformation( HttpServletRequest httpServletRequest, String format) throws CommonWebException
    {
    	// Same steps as getStreamInformation, plus job lookup and format filtering; format must
    	// not be null because its length is read, and an empty string turns the filtering off.
    	_log.debug(" getStreamAndJobInformation - enter with format={}", format);
        int status = CED_ERROR_ERROR;
        Response response = null;

		/**
		 * Step 1: Initialize Service and Retrieve enjoyed Context
		 */
        status = InitializeService(httpServletRequest,true);
        
        if( status != CED_ERROR_OK ){

        	_log.debug(" getStreamsInfo - exit");

			_log.warn("ERROR 300 : Failure Initialize service");

			response = Response.status(300).build();                                // (Multiple Choices)
			return response;
        }
        
        /**
		 * Step 2: Parse Json input Data
		 */
        try {
            status = this.ParseJsonRequest(httpServletRequest.getInputStream()) ;
            if(status != CED_ERROR_OK){

				_log.warn("ERROR 400 : Failure reading Json input stream");
				response = Response.status(400).build();                            // (Error - Bad request)
            }
        } catch (Exception ex) {
			_log.error(" Can not get Input Stream", ex);
        	status = CED_ERROR_ERROR;   		  
        }         
   
        String retPayloadStr = new String();
	    if( status == CED_ERROR_OK ){

	    	   ENODerivedOutputStreamInfoService  returnstreamInfo =new ENODerivedOutputStreamInfoService(_Context);
			   Map<String, List<ENODOStream>>  outDerivedoutputInfo = null;
	    	   try {
	    		   // Always requests derived outputs, using the three-argument lookup, which takes
	    		   // no format list.
	    		   outDerivedoutputInfo = returnstreamInfo.getDerivedOutputInformation(_lstPhysicalids, _lstAttributes, true);
	    		   _log.debug("Response:\n {}",returnstreamInfo);
				   // compute the list of to be queried objectIds
		    	   Map<String, String> repToRefMap = returnstreamInfo.getRepRef();
				   _log.debug("Rep to ref map entries :{}", repToRefMap);
				   List<String> repIdList = new ArrayList<String>(repToRefMap.size());
				   for (Map.Entry<String,String> entry : repToRefMap.entrySet()){
					   String repId = entry.getKey();
					   repIdList.add(repId);
				   }
				   for (String physicalId : _lstPhysicalids ){
					   // check if already there
					   if (repIdList.indexOf(physicalId) == -1){
						   if (!repToRefMap.containsValue(physicalId)){
								repIdList.add(physicalId);
						   }
					   }
				   }
				   _log.debug("list of repId to process: {}",repIdList);
				   PLMDerivedFormatJobServices service = new PLMDerivedFormatJobServices(_Context);
				   // The job map is keyed by the ids in repIdList, which lets WriteJobJSONResponse
				   // look up jobs with the same keys as the stream map.
				   Map<String, List<DOJobInfo>> outJobInfo = service.getDOJobStatus(_Context, repIdList);
				   _log.debug("found DO Jobs :{}",outJobInfo);
				   // we remove the streams / jobs which does not match the format
				   if (format.length() > 0) {
					   // Both maps are filtered so that streams and jobs in other formats can
					   // neither appear nor match each other.
					   outDerivedoutputInfo = filterStreamsOnFormat(outDerivedoutputInfo,format);
					   outJobInfo = filterJobsOnFormat(outJobInfo,format);
				   }
	    		   retPayloadStr = this.WriteJobJSONResponse(outDerivedoutputInfo, repToRefMap, outJobInfo);

				} catch (Exception ex) {
					_log.error(" Can not get Derived Output Information", ex);     	 
					status = CED_ERROR_ERROR;
					response = Response.status(500).build();                         // (Internal Server Error)
				}
	    }
        _log.debug(" getStreamInformation");

        if( status == CED_ERROR_OK ){

			response = Response.ok(retPayloadStr, MediaType.APPLICATION_JSON).cacheControl(ENODORestServiceManager.noCache()).build();

        }
        FinalizeService(true);

        return response;
	}
		
	/**
	 * Writes a stream-shaped entry for a pending job that no real stream claimed: empty filename,
	 * the job's target format, visible, not downloadable, deletable, and the job alias as
	 * "streamId".
	 */
	private JsonObject writeJobToStreamJSON(DOJobInfo job){
 		 JsonObjectBuilder builder =  Json.createObjectBuilder();
	     
	     String targetFormat = job.getTargetType();

	     builder.add(NAME, "");
	     builder.add(FORMAT,targetFormat);
	     builder.add(DISPLAY,true);
	     builder.add(DOWNLOAD, false);
	     builder.add(SYNC, false);
	     builder.add(EXTERNAL, false);
	     builder.add(DELETABLE, true);
	     builder.add("streamId", job.getAlias());
	     builder.add(JOBS, Json.createArrayBuilder().add(writeJobJSON(job)).build());

		 // Treat Converter Attributes
		 Set<String> converterAttributeNames = job.getConverterAttrsNameSet();
		 if (!converterAttributeNames.isEmpty()) {
			JsonArrayBuilder converterAttrArrayBuilder = Json.createArrayBuilder();
			JsonObjectBuilder jsonParamObjectBuilder =  Json.createObjectBuilder();
			for (String attrName : converterAttributeNames) {
				String attrValue = job.getConverterAttrValue(attrName);
				jsonParamObjectBuilder.add(NAMEKEY, attrName);
				jsonParamObjectBuilder.add(VALUEKEY, attrValue);
				try {
					String paramName = EnoviaResourceBundle.getProperty(_Context, 
							"eServiceSuiteDerivedFormatManagement",
							NLSParamName + attrName, _Context.getLocale().getLanguage());
					
					String paramValue = EnoviaResourceBundle.getProperty(_Context, 
							"eServiceSuiteDerivedFormatManagement",
							NLSParamValue + attrValue, _Context.getLocale().getLanguage());
					
					// In case the display name/value isn't found in the NLS file, set it to the value.
					paramName = paramName.equalsIgnoreCase(NLSParamName + attrName) ? 
							attrName : paramName;
					
					paramValue = paramValue.equalsIgnoreCase(NLSParamValue + attrValue) ? 
							attrValue : paramValue;
					
					jsonParamObjectBuilder.add(NLSNAMEKEY, paramName);
					jsonParamObjectBuilder.add(NLSVALUEKEY, paramValue);
					
				} catch (FrameworkException e) {
					e.printStackTrace();
				}

				converterAttrArrayBuilder.add(jsonParamObjectBuilder);
				
				_log.debug("EnoConverterAttr name is:{}; value is:{}", attrName, attrValue);

			}

			builder.add(CONVERTERATTR, converterAttrArrayBuilder);
		}
		
		// add job information		
		JsonArrayBuilder jobsPayload = Json.createArrayBuilder();
		jobsPayload.add(writeJobJSON(job));
		builder.add(JOBS,jobsPayload.build());
		
		 return builder.build();       
	}
	/**
	 * The job fields written here are used both inside a stream's "jobs" array and in the
	 * synthetic entries from writeJobToStreamJSON.
	 */
	private JsonObject writeJobJSON(DOJobInfo job){
		JsonObjectBuilder builder =  Json.createObjectBuilder();
		   builder.add("name",job.getJobName());
		    builder.add("status",job.getStatus());
 		    builder.add("objectId",job.getObjectId());
			builder.add("physicalId",job.getPhysicalId());
			builder.add("ruleId",job.getRuleId());
			return builder.build();
	}
    /**
     * This method returns DerivedOutput Info in  JSON form
     * @param lstDerivedoutputInfo
	 * @param repId - cross referencing map
	 * @return JSON String 
     */
	private String WriteJobJSONResponse(Map<String, List<ENODOStream>> lstDerivedoutputInfo, Map<String,String> repId,Map<String, List<DOJobInfo>> lstDerivedoutputJobs)
    {
		  // Same layout as WriteJSONResponse, but "repId" is always written and pending jobs are
		  // placed under the streams of each id.
		  _log.debug(" WriteJobJSONResponse - enter");
	       JsonObjectBuilder builder =  Json.createObjectBuilder();
	       
	       if  (lstDerivedoutputInfo!= null)	{
	    		  JsonArrayBuilder idsPayload = Json.createArrayBuilder(); 
	     	       Iterator<String> streamsetIterator = lstDerivedoutputInfo.keySet().iterator();
	     	       while(streamsetIterator.hasNext()) {
	     	    	   JsonObjectBuilder idPayload = Json.createObjectBuilder();
	     	    	   String streamId = streamsetIterator.next();
					   
					   // check replaced id cross refrencing
					   String newStreamId =  null;
					   if (repId != null) {
						   newStreamId = repId.get(streamId);
					   }
					   if (newStreamId == null) newStreamId = streamId;

					   idPayload.add(ID, newStreamId);
					   idPayload.add(RepID, streamId);
					   
					   List<ENODOStream>  streamSet = lstDerivedoutputInfo.get(streamId);
					   // Jobs are looked up by the raw map key, the same id that was sent to the
					   // job query.
					   List<DOJobInfo> jobsList = lstDerivedoutputJobs.get(streamId);
	     	    	   
	     	    	   JsonArrayBuilder streamsPayload = Json.createArrayBuilder(); 
	     	    	   
	     	    	   if (streamSet!= null) {
	     	    		  Iterator<ENODOStream> streamIterator = streamSet.iterator();
	     	    		  while (streamIterator.hasNext()){
	     	    			 ENODOStream stream = streamIterator.next();
	     	    			 JsonObjectBuilder streamPayload = WriteDOStream(stream);
							 // Each stream claims the jobs that match it and passes the rest on,
							 // so a job ends up under at most one stream; for example, jobs [J1
							 // pdf, J2 step] and one pdf stream give J1 under that stream and
							 // leave [J2].
							 if (jobsList != null) {
								 JobinStreamResult jobinStream = getJobsForStream(jobsList, stream.getFormat(), stream.get_converterAttributes());
								 // A stream that matches no job gets no "jobs" key at all, rather
								 // than an empty array.
								 if (!jobinStream.getResponseArray().isEmpty()){
									streamPayload.add(JOBS,jobinStream.getResponseArray());
								 }
								 jobsList = jobinStream.getRemainingJobs();
							 }

	     	    			  
	     	    			 streamsPayload.add(streamPayload);
	     	    		  }
	     	    	   }

					   // add other Jobs if there are any left
					   if (jobsList != null){
						    for (DOJobInfo job : jobsList){
								// This status check is still needed because jobsList is unfiltered
								// when the id has no streams; getJobsForStream has already dropped
								// completed and succeeded jobs otherwise.
								if (!(job.getStatus().equalsIgnoreCase(ENOJobStatus.VAL_COMPLETED.toString()) 
									|| job.getStatus().equalsIgnoreCase(ENOJobStatus.VAL_SUCCEEDED.toString()))){
									streamsPayload.add(writeJobToStreamJSON(job));
								}
							}
					   }
					   
	     	    	  idPayload.add(STREAMS, streamsPayload);
	     	    	  idsPayload.add(idPayload);
	     	       }
	     	       
	     	      builder.add(IDS, idsPayload);
	       }
	       _log.debug(" WriteJobJSONResponse - exit");

		   return (builder.build().toString() );
	}

	/**
	 * This method identifies for a given stream the jobs which match its format and its converter attributes
	 * (the PostProcessingBatch attribute is not compared).
	 * Completed or succeeded jobs are skipped; the jobs which do not match are returned as remaining jobs.
	 * @param jobs to associate
	 * @param formatSt format of the associated stream
	 * @param converterAttrs of associated stream
	 */
	private JobinStreamResult getJobsForStream(List<DOJobInfo> jobs, String formatSt,List<EnoConverterAttr> converterAttrs){
		// Only the stream's converter parameters are compared, so extra parameters on the job are
		// ignored, and a stream with no parameters matches every pending job of its format.
		JsonArrayBuilder response = Json.createArrayBuilder();
		List<DOJobInfo> remainingJobsList = new ArrayList<DOJobInfo>();
		for (DOJobInfo job : jobs) {
			// skip if status is completed/sucessful
			if (!(job.getStatus().equalsIgnoreCase(ENOJobStatus.VAL_COMPLETED.toString()) || job.getStatus().equalsIgnoreCase(ENOJobStatus.VAL_SUCCEEDED.toString()))){
				if (job.getTargetType().equalsIgnoreCase(formatSt)){
					// check attributes
					boolean matched = true;
					for (EnoConverterAttr attr : converterAttrs){
						String attrName = attr.get_attrName();
						if (!attrName.equalsIgnoreCase("PostProcessingBatch")){
							String jobAttrValue = job.getConverterAttrValue(attrName);
							// A parameter that the job lacks gives a null value, equalsIgnoreCase
							// returns false, and the job does not match.
							if (!(attr.get_attrValue().equalsIgnoreCase(jobAttrValue))){
								matched = false;
								break;
							}
						}
					}
					if (matched){
						response.add(writeJobJSON(job));
					} else {
						remainingJobsList.add(job);
					}

				} else {
					remainingJobsList.add(job);
				}

			}
		}
		return new JobinStreamResult(response.build(),remainingJobsList);
	}
	
	/**
	 * Returns a new map with the same keys, each list keeping only the streams whose format equals
	 * the given one ignoring case; for example, {P1:[pdf,step]} with "PDF" gives {P1:[pdf]}, and a
	 * null list becomes an empty one.
	 */
	private Map<String, List<ENODOStream>> filterStreamsOnFormat (Map<String, List<ENODOStream>> outDerivedoutputInfo,String format){
		// if not set or not found we return the initial list
		if (format == null || format.length() <= 0 || outDerivedoutputInfo == null){
			return outDerivedoutputInfo;
		}
		// we return a new purged map
		Map<String, List<ENODOStream>> purgedList = new HashMap<String, List<ENODOStream>> (outDerivedoutputInfo.keySet().size());
		 for (String id : outDerivedoutputInfo.keySet()){
			  List<ENODOStream>  purgedStreams = new ArrayList<ENODOStream>(1);
			  List<ENODOStream>  streams = outDerivedoutputInfo.get(id);
			  if (streams != null){
			  	for(ENODOStream stream : streams){
					if (stream.getFormat().equalsIgnoreCase(format)){
						purgedStreams.add(stream);
					}
				 }
			  }
			  purgedList.putIfAbsent(id, purgedStreams);
		 }
		return purgedList;
	}
	/**
	 * Same filtering for jobs, by target type; ids whose jobs all differ in format keep an empty
	 * list rather than being removed.
	 */
	private Map<String, List<DOJobInfo>> filterJobsOnFormat (Map<String, List<DOJobInfo>> outJobInfo,String format){
		// if not set or not found we return the initial list
		if (format == null || format.length() <= 0 || outJobInfo == null){
			return outJobInfo;
		}
		// we return a new purged map
		Map<String, List<DOJobInfo>> purgedList = new HashMap<String, List<DOJobInfo>> (outJobInfo.keySet().size());
		 for (String id : outJobInfo.keySet()){
			  List<DOJobInfo>  purgedJobs = new ArrayList<DOJobInfo>(1);
			  List<DOJobInfo>  jobsList = outJobInfo.get(id);
			  if (jobsList != null){
				  for (DOJobInfo job : jobsList){
					if (job.getTargetType().equalsIgnoreCase(format)){
						purgedJobs.add(job);
					}
				 }
			  }
			  purgedList.putIfAbsent(id, purgedJobs);
		 }
		return purgedList;
	}

	/**
	 * Carries the two outputs of getJobsForStream: the JSON entries of the jobs that matched and
	 * the jobs left for later streams.
	 */
	private final class JobinStreamResult {
		private final JsonArray responseArray;
		private final List<DOJobInfo> remainingJobsList;
		public JobinStreamResult(JsonArray response, List<DOJobInfo> others ) {
			responseArray = response;
			remainingJobsList = others;
		}
		 public JsonArray getResponseArray(){
			 return responseArray;
		 }
		 public List<DOJobInfo> getRemainingJobs(){
			 return remainingJobsList;
		 }
	}

}
