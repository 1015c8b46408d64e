/*
 * Turns backend JSON into model objects: a user with its subscriptions, and the meditations list
 * as weeks of meditations. parseMeditationsList walks the weeks array, and parseWeek parses each
 * week's meditations through parseMeditation and then sorts them. When a required field is missing
 * or has the wrong type, a method prints the exception and returns null. Meditations and weeks are
 * built only for the language codes en and de, and the code also decides which name slot a week's
 * name fills.
 */
package cz.peldedex.contracts.android.meditationeasy.factory;

import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.model.Week;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFactory {

    /**
     * Required keys are id, email, firstname, lastname, token and the subscriptions array; if any
     * is missing or has the wrong type, the result is null.
     */
    public static User parseUser(JSONObject json) {
        User user = null;
        try {
            int id = json.getInt("id");
            String email = json.getString("email");
            String firstname = json.getString("firstname");
            String lastname = json.getString("lastname");
            String token = json.getString("token");
            // -1 stands for no current subscription and stays when the key is absent or JSON null;
            // for example, {"subscription": null} gives -1.
            int subscription = -1;
            if (!json.isNull("subscription")) {
                subscription = json.getInt("subscription");
            }
            ArrayList<Subscription> subscriptions = new ArrayList<>();
            // An empty array gives an empty list. Each entry needs an integer id, type and
            // createdAt, and one bad entry makes the whole user null.
            if (json.getJSONArray("subscriptions").length() > 0) {
                JSONArray jSubscriptions = json.getJSONArray("subscriptions");
                for (int j = 0; j < jSubscriptions.length(); j++) {
                    int subscriptionId = jSubscriptions.getJSONObject(j).getInt("id");
                    int subscriptionType = jSubscriptions.getJSONObject(j).getInt("type");
                    int subscriptionTime = jSubscriptions.getJSONObject(j).getInt("createdAt");
                    subscriptions.add(new Subscription(
                            subscriptionId,
                            subscriptionType,
                            subscriptionTime
                    ));
                }
            }
            user = new User(id, email, firstname, lastname, token, subscriptions, subscription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Requires id, name, description, mp3, image, androidImage, length, views, myStyle, posture,
     * element, difficulty, activity, isPreview and updatedAt, and returns null if any is missing
     * or has the wrong type. language must not be null, because equals is called on it.
     */
    public static Meditation parseMeditation(JSONObject json, int weekId, String language) {
        Meditation meditation = null;
        try {
            int id = json.getInt("id");
            String name = json.getString("name");
            String description = json.getString("description");
            String mp3 = json.getString("mp3");
            String image = json.getString("image");
            String androidImage = json.getString("androidImage");
            int length = json.getInt("length");
            // preparations and benefits are optional and default to the empty string when the key
            // is absent.
            String preparations = "";
            if (json.has("preparations")) {
                preparations = json.getString("preparations");
            }
            String benefits = "";
            if (json.has("benefits")) {
                benefits = json.getString("benefits");
            }
            int views = json.getInt("views");
            boolean myStyle = json.getBoolean("myStyle");
            int posture = json.getInt("posture");
            int element = json.getInt("element");
            int difficulty = json.getInt("difficulty");
            int activity = json.getInt("activity");
            boolean isPreview = json.getBoolean("isPreview");
            String updatedAt = json.getString("updatedAt");
            // Only en and de build a Meditation; for any other code the method returns null even
            // for valid JSON. The two branches call different constructors: en passes mp3 last and
            // de passes it right after benefits, while the four false flags are the same in both.
            if (language.equals("en")) {
                meditation = new Meditation(
                        id,
                        weekId,
                        name,
                        description,
                        preparations,
                        benefits,
                        image,
                        androidImage,
                        length,
                        views,
                        false,
                        false,
                        myStyle,
                        posture,
                        element,
                        difficulty,
                        activity,
                        false,
                        false,
                        isPreview,
                        updatedAt,
                        mp3);
            }
            if (language.equals("de")) {
                meditation = new Meditation(
                        id,
                        weekId,
                        name,
                        description,
                        preparations,
                        benefits,
                        mp3,
                        image,
                        androidImage,
                        length,
                        views,
                        false,
                        false,
                        myStyle,
                        posture,
                        element,
                        difficulty,
                        activity,
                        false,
                        false,
                        isPreview,
                        updatedAt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meditation;
    }

    /**
     * Needs id, name and a meditations array; each meditation gets this week's id as its weekId.
     */
    public static Week parseWeek(JSONObject json, String language) {
        Week week = null;
        try {
            int id = json.getInt("id");
            String name = json.getString("name");
            JSONArray jMeditations = json.getJSONArray("meditations");
            ArrayList<Meditation> meditations = new ArrayList<>();
            for (int k = 0;  k < jMeditations.length();  k++) {
                Meditation meditation = parseMeditation(jMeditations.getJSONObject(k), id, language);
                // parseMeditation gives null for an entry it cannot read, which is left out.
                if (meditation != null) {
                    meditations.add(meditation);
                }
            }
            // The list order comes from Meditation's natural ordering, not from the order in the
            // JSON.
            Collections.sort(meditations);
            // For en the name fills the English slot and for de the German slot, with the other
            // slot left null; any other language leaves week null.
            if (language.equals("en")) {
                week = new Week(id, name, null, meditations);
            }
            if (language.equals("de")) {
                week = new Week(id, null, name, meditations);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return week;
    }

    /**
     * Returns null if weeks is missing or an entry is not a JSON object; otherwise the list has
     * one element per week, in JSON order.
     */
    public static ArrayList<Week> parseMeditationsList(JSONObject json, String language) {
        ArrayList<Week> weekList = new ArrayList<>();
        try {
            JSONArray jWeeks = json.getJSONArray("weeks");
            for (int i = 0;  i < jWeeks.length();  i++) {
                Week week = parseWeek(jWeeks.getJSONObject(i), language);
                // A week that parseWeek returned null for is still added, so the list can hold
                // null entries that callers have to skip.
                weekList.add(week);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return weekList;
    }

}
