/*
 * Drives the service's four entry points (stream information, linkable information, stream and job
 * information, and the security context filter) with mocked servlet requests, then reads the JSON
 * text that each Response carries. The request helper stands in for the container: its header,
 * locale, attribute map and body behave so that RestService.getAuthenticatedContext can store its
 * session on the request and the test can fetch it later. The json, entry and values helpers turn
 * a response into the entry of one id from its "ids" array and collect one string key from each
 * object in a list.
 */
package com.lanvebex.dostreamservices.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/**
 * The four jobs of the service, against the stand-in database stubs/plm-data.json.
 */
class ENODerivedOutputStreamServicesImplTest {
    /**
     * Each test builds its own requests, so attributes stored during one call are never seen by
     * another.
     */
    private final ENODerivedOutputStreamServicesImpl service = new ENODerivedOutputStreamServicesImpl();

    @Test
    void getStreamInformationListsTheStreamsOfEachRequestedId() throws Exception {
        // Two ids in one body: the answer holds an entry for each, and entry finds one by its "id"
        // key.
        HttpServletRequest request = request("Author.Org.Space", "{\"ids\":[\"ref-1001\",\"part-5001\"]}");
        Response response = service.getStreamInformation(request, null, null);

        assertEquals(200, response.getStatus());
        JsonObject reference = entry(response, "ref-1001");
        // With both flags null the entry has no repId key, yet it still lists the three streams
        // that the navigated case further down finds through rep-2001.
        assertFalse(reference.containsKey("repId"));
        JsonArray streams = reference.getJsonArray("streams");
        assertEquals(List.of("pdf", "step", "jt"), values(streams, "format"));
        assertEquals("do-3001", streams.getJsonObject(0).getString("DO_ID"));
        assertEquals("dof-4001", streams.getJsonObject(0).getString("DOF_ID"));
        // isSync is true only when the object's modified value equals the derived output's
        // sourceModified, so the first stream matches and the third does not.
        assertTrue(streams.getJsonObject(0).getBoolean("isSync"));
        assertFalse(streams.getJsonObject(2).getBoolean("isSync"));
        assertEquals(List.of("bolt.pdf"), values(entry(response, "part-5001").getJsonArray("streams"), "filename"));
        // The session is the one getAuthenticatedContext stored under Context's class name; a
        // false flag means any transaction opened with start was closed by commit.
        Context context = (Context) request.getAttribute(Context.class.getName());
        assertFalse(context.isTransactionActive());
    }

    @Test
    void getLinkableInformationListsOnlyLinkableStreams() throws Exception {
        Response response = service.getLinkableInformation(
            request("Author.Org.Space", "{\"ids\":[\"ref-1001\",\"part-5001\"]}"), null, null);

        // Only Linkable streams count: ref-1001 keeps jt_lod1 alone, and part-5001 still gets an
        // entry, with an empty list.
        assertEquals(List.of("jt_lod1"), values(entry(response, "ref-1001").getJsonArray("streams"), "streamId"));
        assertTrue(entry(response, "part-5001").getJsonArray("streams").isEmpty());
    }

    @Test
    void navigateFalseKeepsTheReferenceAndWithRepIdNamesItsRepresentation() throws Exception {
        String payload = "{\"ids\":[\"ref-1001\"]}";
        // Same body twice: the second argument is false in the first call and true in the second,
        // and the third argument is true in both.
        JsonObject notNavigated = entry(service.getStreamInformation(request("Author.Org.Space", payload), false, true), "ref-1001");
        JsonObject navigated = entry(service.getStreamInformation(request("Author.Org.Space", payload), true, true), "ref-1001");

        // Without navigation the reference is kept, so repId repeats its own id and it has no
        // streams of its own; with navigation, rep-2001's three streams are listed under the
        // requested id.
        assertEquals("ref-1001", notNavigated.getString("repId"));
        assertTrue(notNavigated.getJsonArray("streams").isEmpty());
        assertEquals("rep-2001", navigated.getString("repId"));
        assertEquals(3, navigated.getJsonArray("streams").size());
    }

    @Test
    void requestedAttributesAndParametersWithTheirDisplayNames() throws Exception {
        Response response = service.getStreamInformation(
            request("Author.Org.Space", "{\"ids\":[\"ref-1001\"],\"attributes\":[\"parameters\",\"owner\",\"name\"]}"), null, null);
        JsonArray streams = entry(response, "ref-1001").getJsonArray("streams");
        JsonObject pdf = streams.getJsonObject(0);

        // owner is held by the object and the derived output: the derived output's comes last
        assertEquals("bob", pdf.getString("owner"));
        assertEquals("Bracket shape", pdf.getString("name"));
        JsonArray parameters = pdf.getJsonArray("parameters");
        // Parameters follow the order of the stream's "name=value;name=value" converter text; a
        // name with no label, such as PostProcessingBatch, is also its display name.
        assertEquals(List.of("resolution", "quality", "PostProcessingBatch"), values(parameters, "name"));
        assertEquals(List.of("Resolution (dpi)", "Quality", "PostProcessingBatch"), values(parameters, "displayName"));
        assertEquals(List.of("300", "High", "nightly"), values(parameters, "displayValue"));
        // the step file is not downloadable
        assertFalse(streams.getJsonObject(1).containsKey("parameters"));
    }

    @Test
    void payloadWithoutIdsOrMalformedAnswers400() throws Exception {
        // A body with no ids and a body cut off inside the array both get 400.
        assertEquals(400, service.getStreamInformation(request("Author.Org.Space", "{\"attributes\":[\"owner\"]}"), null, null).getStatus());
        assertEquals(400, service.getStreamAndJobInformation(request("Author.Org.Space", "{\"ids\":["), null).getStatus());
    }

    @Test
    void getStreamAndJobInformationAddsTheJobsOfEachObject() throws Exception {
        Response response = service.getStreamAndJobInformation(
            request("Author.Org.Space", "{\"ids\":[\"ref-1001\",\"part-6001\"]}"), null);

        JsonObject reference = entry(response, "ref-1001");
        // This entry point navigates by itself: ref-1001 reports rep-2001, while part-6001 gets no
        // representation, so its repId repeats its id.
        assertEquals("rep-2001", reference.getString("repId"));
        assertEquals(List.of("job-7001"), values(reference.getJsonArray("streams").getJsonObject(0).getJsonArray("jobs"), "name"));
        JsonObject waiting = entry(response, "part-6001");
        assertEquals("part-6001", waiting.getString("repId"));
        assertEquals(List.of("pdf_150"), values(waiting.getJsonArray("streams"), "streamId"));
    }

    @Test
    void jobsAttachToMatchingStreamsOrStandAloneAndFinishedOnesAreLeftOut() throws Exception {
        JsonArray streams = entry(service.getStreamAndJobInformation(
            request("Author.Org.Space", "{\"ids\":[\"ref-1001\"]}"), null), "ref-1001").getJsonArray("streams");

        // job-7001 differs from the pdf stream in PostProcessingBatch only; job-7002 in resolution;
        // no stream has the format of job-7003; job-7004 and job-7005 are finished
        assertEquals(List.of("pdf_300", "step_ap242", "jt_lod1", "pdf_600", "3dxml_full"), values(streams, "streamId"));
        // A stream with no jobs has no "jobs" key, which is mapped to an empty list here; a job
        // that fits no stream becomes an entry of its own after the streams.
        assertEquals(List.of(List.of("job-7001"), List.of(), List.of(), List.of("job-7002"), List.of("job-7003")), streams.stream()
            .map(stream -> stream.asJsonObject().getJsonArray("jobs"))
            .map(jobs -> jobs == null ? List.of() : values(jobs, "name")).collect(Collectors.toList()));
        // The entry at index 3 is job-7002 on its own, with no file, so its filename is empty.
        assertEquals("", streams.getJsonObject(3).getString("filename"));
    }

    @Test
    void formatKeepsOnlyTheStreamsAndJobsOfThatFormat() throws Exception {
        Response response = service.getStreamAndJobInformation(
            request("Author.Org.Space", "{\"ids\":[\"ref-1001\",\"part-5001\"]}"), "pdf");

        // The format filter applies to stand-alone job entries too, so pdf_600 stays next to
        // pdf_300.
        assertEquals(List.of("pdf_300", "pdf_600"), values(entry(response, "ref-1001").getJsonArray("streams"), "streamId"));
        assertEquals(List.of("pdf_150"), values(entry(response, "part-5001").getJsonArray("streams"), "streamId"));
    }

    @Test
    void aSessionThatFailsToStartAnswers300AndAFailedLookup500() throws Exception {
        // One session fails when its transaction is opened; the other fails later, on its first
        // locale lookup.
        Context failingStart = mock(Context.class);
        doThrow(new IllegalStateException("no session")).when(failingStart).start(true);
        Context failingLookup = mock(Context.class);
        when(failingLookup.getLocale()).thenThrow(new IllegalStateException("session closed"));

        // signedIn adds a remote user, so the session passed to the constructor is the one used; a
        // failed start answers 300 and a failed lookup answers 500 on both entry points.
        assertEquals(300, new ENODerivedOutputStreamServicesBase(failingStart).getStreamInformation(signedIn(), true, false).getStatus());
        assertEquals(300, new ENODerivedOutputStreamServicesBase(failingStart).getStreamAndJobInformation(signedIn(), "").getStatus());
        assertEquals(500, new ENODerivedOutputStreamServicesBase(failingLookup).getStreamInformation(signedIn(), true, false).getStatus());
        assertEquals(500, new ENODerivedOutputStreamServicesBase(failingLookup).getStreamAndJobInformation(signedIn(), "").getStatus());
    }

    @Test
    void filterValidSCAllowsOnlyTheRolesThatTheSettingsNameForTheCommand() throws Exception {
        // The role is the part of the header before the first dot: Author may generate but not
        // delete, Leader may delete, and a command with no ValidRoles key in the settings is
        // refused.
        assertTrue(filterStatus("Author.Org.Space", "GenerateDerivedOutput"));
        assertFalse(filterStatus("Author.Org.Space", "DeleteDerivedOutput"));
        assertTrue(filterStatus("Leader.Org.Space", "DeleteDerivedOutput"));
        assertFalse(filterStatus("Leader.Org.Space", "UnknownCommand"));
    }

    @Test
    void filterValidSCWithoutCommandAnswers500() throws Exception {
        // A null command is answered with 500 and no Status, not with a refusal.
        assertEquals(500, service.getFilterValidSC(request("Author.Org.Space", ""), null).getStatus());
    }

    private boolean filterStatus(String securityContext, String command) throws Exception {
        JsonObject status = json(service.getFilterValidSC(request(securityContext, ""), command));
        // The answer repeats the command under "Command" and gives the verdict under "Status".
        assertEquals(command, status.getString("Command"));
        return status.getBoolean("Status");
    }

    /** A request as the container hands it on: header, locale, attributes and body. */
    private static HttpServletRequest request(String securityContext, String body) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // This map backs setAttribute and getAttribute, so a value the service stores can be read
        // back by Framework.getFrameContext and by the test.
        Map<String, Object> attributes = new HashMap<>();
        when(request.getHeader("SecurityContext")).thenReturn(securityContext);
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.<String>getArgument(0)));
        ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // The body is served one byte at a time from memory: read returns -1 at the end, and
        // isFinished becomes true once every byte has been read.
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            @Override public int read() { return bytes.read(); }
            @Override public boolean isFinished() { return bytes.available() == 0; }
            @Override public boolean isReady() { return true; }
            @Override public void setReadListener(ReadListener listener) { }
        });
        return request;
    }

    /** A request of a signed-in user, so that the session given to the service is kept. */
    private static HttpServletRequest signedIn() throws Exception {
        HttpServletRequest request = request("Author.Org.Space", "{\"ids\":[\"ref-1001\"],\"attributes\":[\"parameters\"]}");
        // A remote user that is not null makes Framework.isLoggedIn true.
        when(request.getRemoteUser()).thenReturn("alice");
        return request;
    }

    private static JsonObject json(Response response) {
        // The entity must be a String holding a JSON object; any other entity fails the cast.
        return Json.createReader(new StringReader((String) response.getEntity())).readObject();
    }

    private static JsonObject entry(Response response, String id) {
        // orElseThrow makes an id with no entry fail the test with NoSuchElementException.
        return json(response).getJsonArray("ids").stream().map(JsonValue::asJsonObject)
            .filter(entry -> entry.getString("id").equals(id)).findFirst().orElseThrow();
    }

    private static List<String> values(JsonArray objects, String key) {
        // getString fails where an object lacks the key or its value is not a string, so every
        // object must carry the key as text.
        return objects.stream().map(object -> object.asJsonObject().getString(key)).collect(Collectors.toList());
    }
}
