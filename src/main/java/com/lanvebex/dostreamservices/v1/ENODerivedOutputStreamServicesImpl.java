/*
 * Exposes REST endpoints that authenticate the caller, turn optional query parameters into
 * concrete defaults and hand the work to an ENODerivedOutputStreamServicesBase built on the
 * authenticated context. The three POST endpoints return that delegate's Response unchanged. The
 * GET endpoint does its own security-context check and wraps the result in a small JSON object.
 * Authentication always runs before any delegation, so a failed context lookup stops the request
 * before any stream work starts.
 */
package com.lanvebex.dostreamservices.v1;

import com.lanvebex.derivedoutput.docommonservices.ENODOSecurityContextFilter;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST services returning derived output stream information
 */
@Path("/derivedformat_services")
public class ENODerivedOutputStreamServicesImpl extends RestService {
    /**
     * Used for debug enter/exit tracing on each endpoint and for the error logged by
     * getFilterValidSC.
     */
    private static final Logger _log = LoggerFactory.getLogger(ENODerivedOutputStreamServicesImpl.class);

    /**
     * Returns stream information for the request
     * 
     * @param request    HTTP request object
     * @param navigate   optional, defaults to true
     * @param withRepId  optional, defaults to false
     * @return Response containing stream details
     * @throws CommonWebException if the authenticated context cannot be obtained
     */
    @POST
    @Path("/getStreamInformation")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStreamInformation(@Context HttpServletRequest request,
        @QueryParam("navigate") Boolean navigate,
        @QueryParam("withRepId") Boolean withRepId)
        throws CommonWebException {
        _log.debug(" getStreamInformation - enter");
        // The context is obtained first so the delegate runs with the caller's identity; a
        // CommonWebException from here propagates out of the endpoint.
        matrix.db.Context context = super.getAuthenticatedContext(request, true);
        // An absent query parameter arrives as a null Boolean: no navigate parameter gives true,
        // navigate=false gives false.
        boolean navBool = true; // Default value for navigate
        if (navigate != null) {
            navBool = navigate.booleanValue();
        }

        boolean withRepIdBool = false; // Default value for withRepId
        if (withRepId != null) {
            withRepIdBool = withRepId.booleanValue();
        }

        // A new delegate is built per request around this request's context, so no state is shared
        // between calls.
        ENODerivedOutputStreamServicesBase streamService = new ENODerivedOutputStreamServicesBase(context);
        Response response = streamService.getStreamInformation(request, navBool, withRepIdBool);
        _log.debug(" getStreamInformation - exit");
        return response;
    }

    /**
     * Same authenticate-then-delegate pattern as getStreamInformation, but it takes a format
     * string instead of the two flags.
     */
    @POST
    @Path("/getStreamAndJobInformation")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStreamAndJobInformation(@Context HttpServletRequest request,
        @QueryParam("format") String format)
        throws CommonWebException {
        _log.debug(" getStreamAndJobInformation - enter");
        matrix.db.Context context = super.getAuthenticatedContext(request, true);
        // An absent format becomes the empty string, so the delegate never receives null.
        String formatString = "";
        if (format != null) {
            formatString = format;
        }

        ENODerivedOutputStreamServicesBase streamService = new ENODerivedOutputStreamServicesBase(context);
        Response response = streamService.getStreamAndJobInformation(request, formatString);
        _log.debug(" getStreamAndJobInformation - exit");
        return response;
    }

    @POST
    @Path("/getLinkableInformation")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLinkableInformation(@Context HttpServletRequest request,
        @QueryParam("navigate") Boolean navigate,
        @QueryParam("withRepId") Boolean withRepId)
        throws CommonWebException {
        _log.debug(" getLinkableInformation - enter");
        // The defaults below match getStreamInformation, so both endpoints treat missing flags the
        // same way.
        matrix.db.Context context = super.getAuthenticatedContext(request, true);
        boolean navBool = true; // Default value for navigate
        if (navigate != null) {
            navBool = navigate.booleanValue();
        }

        boolean withRepIdBool = false; // Default value for withRepId
        if (withRepId != null) {
            withRepIdBool = withRepId.booleanValue();
        }

        // Restricts the lookup to the "Linkable" relationship type; the three-argument
        // getStreamInformation path is used by getStreamInformation.
        List<String> streamRelTypes = Arrays.asList("Linkable");
        ENODerivedOutputStreamServicesBase streamService = new ENODerivedOutputStreamServicesBase(context);
        // The four-argument overload applies the relationship-type list that getStreamInformation
        // leaves out.
        Response response = streamService.getStreamInformation(request, navBool, withRepIdBool, streamRelTypes);
        _log.debug(" getLinkableInformation - exit");
        return response;
    }

    @GET
    @Path("/filterValidSC")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFilterValidSC(@Context HttpServletRequest request,
        @QueryParam("command") String command) {
        _log.debug(" GET filterValidSC - enter");
        try {
            // Authentication is inside the try here, unlike the POST endpoints, so its failure
            // also ends in the catch below.
            matrix.db.Context context = super.getAuthenticatedContext(request, true);
            // filterSC checks the command against the caller's context, and its boolean becomes
            // the Status field.
            boolean status = new ENODOSecurityContextFilter().filterSC(context, command);
            JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
            // With no command parameter this value is null, which JsonObjectBuilder.add rejects by
            // throwing, so the request ends in the catch.
            jsonResponse.add("Command", command);
            jsonResponse.add("Status", status);
            _log.debug(" GET filterValidSC - exit");
            // A successful call returns, for example, {"Command":"x","Status":true}.
            return Response.ok(jsonResponse.build().toString(), MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            _log.error("Error in getFilterValidSC - ", e);
            // Every exception yields an empty 500 response; the cause appears only in the log.
            return Response.serverError().build();
        }
    }
}
