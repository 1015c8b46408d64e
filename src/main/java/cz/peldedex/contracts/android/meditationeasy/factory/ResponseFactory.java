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

    public static User parseUser(JSONObject jsonResponse) {
        User user = null;
        try {
            JSONObject json = jsonResponse;
            int id = json.getInt("id");
            String email = json.getString("email");
            String firstname = json.getString("firstname");
            String lastname = json.getString("lastname");
            String token = json.getString("token");
            int role = -1;
            if (!json.isNull("subscription")) {
                role = json.getInt("subscription");
            }
            ArrayList<Subscription> s = new ArrayList<>();
            if (json.getJSONArray("subscriptions").length() > 0) {
                JSONArray jSubscriptions = json.getJSONArray("subscriptions");
                for (int j = 0; j < jSubscriptions.length(); j++) {
                    int subscriptionId = jSubscriptions.getJSONObject(j).getInt("id");
                    int subscriptionType = jSubscriptions.getJSONObject(j).getInt("type");
                    int subscriptionTime = jSubscriptions.getJSONObject(j).getInt("createdAt");
                    s.add(new Subscription(
                            subscriptionId,
                            subscriptionType,
                            subscriptionTime
                    ));
                }
            }
            user = new User(id, email, firstname, lastname, token, s, role);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public static Meditation parseMeditation(JSONObject json, int weekId, String language) {
        Meditation meditation = null;
        try {
            int id = json.getInt("id");
            String nameEn = json.getString("name");
            String descriptionEn = json.getString("description");
            String mp3En = json.getString("mp3");
            String image = json.getString("image");
            String androidImage = json.getString("androidImage");
            int length = json.getInt("length");
            String preparationsEn = "";
            if (json.has("preparations")) {
                preparationsEn = json.getString("preparations");
            }
            String benefitsEn = "";
            if (json.has("benefits")) {
                benefitsEn = json.getString("benefits");
            }
            int views = json.getInt("views");
            boolean myStyle = json.getBoolean("myStyle");
            int posture = json.getInt("posture");
            int element = json.getInt("element");
            int difficulty = json.getInt("difficulty");
            int activity = json.getInt("activity");
            boolean isPreview = json.getBoolean("isPreview");
            String updatedAT = json.getString("updatedAt");
            if (language.equals("en")) {
                meditation = new Meditation(
                        id,
                        weekId,
                        nameEn,
                        descriptionEn,
                        preparationsEn,
                        benefitsEn,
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
                        updatedAT,
                        mp3En);
            }
            if (language.equals("de")) {
                meditation = new Meditation(
                        id,
                        weekId,
                        nameEn,
                        descriptionEn,
                        preparationsEn,
                        benefitsEn,
                        mp3En,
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
                        updatedAT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meditation;
    }

    public static Week parseWeek(JSONObject json, String language) {
        Week week = null;
        try {
            int id = json.getInt("id");
            String name = json.getString("name");
            JSONArray jMeditations = json.getJSONArray("meditations");
            ArrayList<Meditation> m = new ArrayList<>();
            for (int k = 0;  k < jMeditations.length();  k++) {
                Meditation meditation = parseMeditation(jMeditations.getJSONObject(k), id, language);
                // parseMeditation gives null for an entry it cannot read, which is left out.
                if (meditation != null) {
                    m.add(meditation);
                }
            }
            Collections.sort(m);
            if (language.equals("en")) {
                week = new Week(id, name, null, m);
            }
            if (language.equals("de")) {
                week = new Week(id, null, name, m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return week;
    }

    public static ArrayList<Week> parseMeditationsList(JSONObject json, String language) {
        ArrayList<Week> weekList = new ArrayList<>();
        try {
            JSONArray jWeeks = json.getJSONArray("weeks");
            for (int i = 0;  i < jWeeks.length();  i++) {
                Week week = parseWeek(jWeeks.getJSONObject(i), language);
                weekList.add(week);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return weekList;
    }

}
