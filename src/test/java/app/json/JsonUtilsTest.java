/*
 * Checks JsonUtils' shared Gson. By default, field names map as written. Malformed or mistyped
 * JSON yields null instead of an exception. A Gson passed to setGson is used until setGson(null)
 * puts a different default Gson in place.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import org.junit.After;
import org.junit.Test;

public class JsonUtilsTest {

    static class Person {
        String userName;
        int age;
    }

    @After
    public void resetGson() {
        // The Gson is static state, so it is reset after every test; otherwise one test's naming
        // policy would carry into the next.
        JsonUtils.setGson(null);
    }

    @Test
    public void theDefaultGsonKeepsFieldNames() {
        Person p = JsonUtils.fromJson("{\"userName\":\"amy\",\"age\":3}", Person.class);
        assertEquals("amy", p.userName);
        assertEquals(3, p.age);
    }

    @Test
    public void badJsonGivesNullInsteadOfThrowing() {
        // A string where an int is expected and truncated JSON both come back as null.
        assertNull(JsonUtils.fromJson("{\"age\":\"not a number\"}", Person.class));
        assertNull(JsonUtils.fromJson("{oops", Person.class));
    }

    @Test
    public void aGsonSetByTheAppIsUsedUntilCleared() {
        Gson appGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        JsonUtils.setGson(appGson);
        assertEquals("bo", JsonUtils.fromJson("{\"user_name\":\"bo\"}", Person.class).userName);

        JsonUtils.setGson(null);
        // After clearing, a different default Gson is in place. Under it the snake_case key no
        // longer matches userName, so the field stays null.
        assertNotSame(appGson, JsonUtils.getGson());
        assertNull(JsonUtils.fromJson("{\"user_name\":\"bo\"}", Person.class).userName);
    }
}
