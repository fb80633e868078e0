// Stand-in for the PLM kernel's business object: the database is not available here, so objects
// are read from stubs/plm-data.json, or from the file that the system property plm.data names.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of the database, by id: {"id": {"type", "attributes": {name: value},
 * "relationships": {type: [ids]}}}. An id that the database does not hold has no attributes and
 * no related objects.
 */
public class BusinessObject {
    private static JsonObject _database;
    private final String _id;

    public BusinessObject(String id) {
        _id = id;
    }

    public String getObjectId() {
        return _id;
    }

    public Map<String, String> getAttributeValues(Context context) {
        Map<String, String> values = new LinkedHashMap<>();
        getSection("attributes").forEach((name, value) -> values.put(name, ((JsonString) value).getString()));
        return values;
    }

    /** The objects connected from this one by the given relationship type. */
    public List<BusinessObject> getRelatedObjects(Context context, String relationshipType) {
        List<BusinessObject> related = new ArrayList<>();
        JsonValue ids = getSection("relationships").getOrDefault(relationshipType, JsonValue.EMPTY_JSON_ARRAY);
        for (JsonString id : ids.asJsonArray().getValuesAs(JsonString.class)) {
            related.add(new BusinessObject(id.getString()));
        }
        return related;
    }

    private JsonObject getSection(String section) {
        JsonValue object = database().getOrDefault(_id, JsonValue.EMPTY_JSON_OBJECT);
        return (JsonObject) object.asJsonObject().getOrDefault(section, JsonValue.EMPTY_JSON_OBJECT);
    }

    private static synchronized JsonObject database() {
        if (_database == null) {
            Path file = Path.of(System.getProperty("plm.data", "stubs/plm-data.json"));
            try (JsonReader reader = Json.createReader(Files.newBufferedReader(file))) {
                _database = reader.readObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return _database;
    }
}
