/*
 * Converts org.json responses into domain objects, and turns setups back into JSON. Catalogue
 * entries go through parseCatalogueData, which passes their tones arrays to parseSongsObject and
 * their setups arrays to parseSetupsObject. Songs carry setups of their own, and each setup is
 * assembled from a group, a service type, a target and a time window. parseJSONArray is a generic
 * per-element loop used for contacts and groups. The from* methods write the
 * group/params/target/time nesting that parseSetupObject reads.
 */
package ru.galvarix.data.mapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Group;
import ru.galvarix.domain.data.GroupType;
import ru.galvarix.domain.data.ServiceType;
import ru.galvarix.domain.data.Setup;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Target;
import ru.galvarix.domain.data.TargetContact;
import ru.galvarix.domain.data.TargetGroup;
import ru.galvarix.domain.data.TargetType;
import ru.galvarix.domain.data.When;
import ru.galvarix.domain.data.WhenType;

public class ParseUtil {

    /**
     * Each array element must be a JSON object or getJSONObject throws, so one bad element aborts
     * the whole list. The purchased flag is copied onto every catalogue and, through
     * parseSongsObject, onto its songs.
     */
    public static List<CatalogueData> parseCatalogueDatas(JSONArray responseData, boolean purchased) throws JSONException, ParseException {
        List<CatalogueData> result = new ArrayList<>();
        int count = responseData.length();
        for (int i = 0; i < count; i++) {
            result.add(parseCatalogueData(responseData.getJSONObject(i), purchased));
        }
        return result;
    }

    /**
     * name, reference and price are required and throw JSONException when absent; order is set
     * only when present, so the object otherwise keeps its default.
     */
    public static CatalogueData parseCatalogueData(JSONObject catalogueObject, boolean purchased) throws JSONException, ParseException {
        CatalogueData catalogueData = new CatalogueData();
        catalogueData.setName(catalogueObject.getString("name"));
        catalogueData.setReference(catalogueObject.getInt("reference"));
        catalogueData.setPrice(catalogueObject.getInt("price"));
        // The cover URL is the name appended into the path as is, with no escaping, followed by
        // the fixed 800x800 size segment.
        catalogueData.setCoverImgUrl("https://content.tones.example/static/thumbs/channel/" + catalogueData.getName() + "/800x800");
        catalogueData.setPurchased(purchased);
        if (catalogueObject.has("order")) {
            catalogueData.setOrder(catalogueObject.getInt("order"));
        }
        // Missing tones or setups give empty lists instead of null, so callers can iterate songs
        // and setups without null checks.
        if (catalogueObject.has("tones")) {
            List<Song> songs = parseSongsObject(catalogueObject.getJSONArray("tones"), purchased);
            catalogueData.setSongs(songs);
        } else {
            catalogueData.setSongs(new ArrayList<>());
        }

        if (catalogueObject.has("setups")) {
            catalogueData.setSetups(parseSetupsObject(catalogueObject.getJSONArray("setups")));
        } else {
            catalogueData.setSetups(new ArrayList<>());
        }
        return catalogueData;
    }

    /**
     * coverImages is a cache owned by parseSongsObject: the first song by an artist fills it and
     * later songs by that artist reuse the URL. For example, three tones by one artist cause one
     * getCoverImageUrl call and two map hits.
     */
    public static Song parseSongObject(JSONObject songObject, Map<String, String> coverImages, boolean purchased) throws JSONException, ParseException {
        Song song = new Song();
        song.setName(songObject.getString("name"));
        song.setArtist(songObject.getString("artist"));
        song.setPrice(songObject.getInt("price"));
        if (coverImages.containsKey(song.getArtist())) {
            song.setCoverImg(coverImages.get(song.getArtist()));
        } else {
            String coverImg = BranchSongsMapper.getCoverImageUrl(song.getArtist());
            song.setCoverImg(coverImg);
            coverImages.put(song.getArtist(), coverImg);
        }
        // remoteId is read as a string because it is used twice: verbatim in the listen URL and as
        // an int. A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
        // unchecked and not among the declared exceptions.
        String remoteId = songObject.getString("remoteId");
        song.setSongLink("https://content.tones.example/igapi2/listen/mgn/" + remoteId + "/mp3");
        song.setRemoteId(Integer.parseInt(remoteId));
        song.setPeriod(songObject.getInt("period"));
        song.setReference(songObject.getInt("reference"));

        if (songObject.has("setups")) {
            JSONArray setupArray = songObject.getJSONArray("setups");
            song.setSetups(parseSetupsObject(setupArray));
        } else {
            song.setSetups(new ArrayList<>());
        }
        if (songObject.has("order")) {
            song.setOrder(songObject.getInt("order"));
        }
        song.setPurchased(purchased);

        return song;
    }

    /**
     * A fresh cache on each call means cover URLs are shared only within one tones array, not
     * across catalogues.
     */
    public static List<Song> parseSongsObject(JSONArray songsArray, boolean purchased) throws JSONException, ParseException {
        Map<String, String> coverImages = new HashMap<String, String>();
        List<Song> songs = new ArrayList<Song>();

        int count = songsArray.length();
        for (int i = 0; i < count; i++) {
            songs.add(parseSongObject(songsArray.getJSONObject(i), coverImages, purchased));
        }

        return songs;
    }

    /**
     * The raw value from get, not its string form, is the lookup key into GroupType.GROUP_TYPES;
     * id is required and read as a string.
     */
    public static Group parseGroupObject(JSONObject groupObject) throws JSONException {
        GroupType type = GroupType.GROUP_TYPES.get(groupObject.get("type"));
        String groupId = groupObject.getString("id");
        return new Group(type, groupId);
    }

    /**
     * Only type is required; code and name fall back to empty strings, so Target never receives
     * null for them.
     */
    public static Target parseTargetObject(JSONObject targetObject) throws JSONException, ParseException {
        String type = targetObject.getString("type");
        String code = targetObject.has("code") ? targetObject.getString("code") : "";
        String name = targetObject.has("name") ? targetObject.getString("name") : "";
        return new Target(TargetType.fromString(type), code, name);
    }

    /**
     * Same pattern as parseTargetObject: start and end default to empty strings when absent.
     */
    public static When parseWhenObject(JSONObject whenObject) throws JSONException, ParseException {
        String type = whenObject.getString("type");
        String start = whenObject.has("start") ? whenObject.getString("start") : "";
        String end = whenObject.has("end") ? whenObject.getString("end") : "";
        return new When(WhenType.fromString(type), start, end);
    }

    /**
     * Requires id, params, group, params.target, params.time and params.service; the time window
     * lives under the key time, and any missing piece throws JSONException.
     */
    public static Setup parseSetupObject(JSONObject setupObject) throws JSONException, ParseException {
        int id = setupObject.getInt("id");
        JSONObject params = setupObject.getJSONObject("params");
        JSONObject group = setupObject.getJSONObject("group");
        JSONObject target = params.getJSONObject("target");
        JSONObject when = params.getJSONObject("time");

        Group groupObj = parseGroupObject(group);
        ServiceType serviceType = ServiceType.fromString(params.getString("service"));
        Target targetObj = parseTargetObject(target);
        When whenObj = parseWhenObject(when);
        return new Setup(id, groupObj, serviceType, targetObj, whenObj);
    }

    public static List<Setup> parseSetupsObject(JSONArray setupsArray) throws JSONException, ParseException {
        List<Setup> setups = new ArrayList<Setup>();

        int count = setupsArray.length();
        for (int i = 0; i < count; i++) {
            setups.add(parseSetupObject(setupsArray.getJSONObject(i)));
        }

        return setups;
    }

    /**
     * Converting json array to list of parsed objects
     *
     * @param array         - json array to convert
     * @param mapper        - parse function, converts json object to A
     * @param <A>           - element type of the returned list
     * @return - list of converted objects
     * @throws JSONException - thrown if cannot parse json
     */
    public static <A> List<A> parseJSONArray(JSONArray array, ParseFunction<JSONObject, A> mapper) throws JSONException {
        // Stops at the first element the mapper rejects, propagating its JSONException and
        // discarding the partial list.
        List<A> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(mapper.apply(array.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Returns list of target groups without contacts
     *
     * @param response - json array of groups
     * @return - target groups list
     * @throws JSONException - thrown if json is invalid
     */
    public static List<TargetGroup> getGroupsWithoutContacts(JSONArray response) throws JSONException {
        // Each group is built with an empty, mutable contact list, since only code and name are
        // read here.
        return parseJSONArray(response, ParseUtil::parseGroupWithoutContacts);
    }

    /**
     * Returns contact list from target group
     *
     * @param group - json array
     * @return - contacts list
     * @throws JSONException - thrown if cannot parse json object
     */
    public static List<TargetContact> getContactsFromGroup(JSONArray group) throws JSONException {
        return parseJSONArray(group, ParseUtil::parseContact);
    }

    public static TargetContact parseContact(JSONObject json) throws JSONException {
        String name = json.getString("name");
        // The phone number sits one level down in msisdn.value; a missing msisdn object throws
        // JSONException.
        String phone = json.getJSONObject("msisdn").getString("value");
        return new TargetContact(name, phone);
    }

    public static TargetGroup parseGroupWithoutContacts(JSONObject group) throws JSONException {
        String code = group.getString("code");
        String name = group.getString("name");
        return new TargetGroup(code, name, new ArrayList<>());
    }

    /**
     * Writes id, group and params in the shape parseSetupObject reads, with id stored as a decimal
     * string, e.g. 42 becomes "42".
     */
    public static JSONObject fromSetup(Setup setup) throws JSONException {
        JSONObject setupJson = new JSONObject();

        setupJson.put("id", Integer.toString(setup.getId()));

        JSONObject group = fromGroup(setup.getGroup());
        setupJson.put("group", group);

        JSONObject params = getSetupParams(setup);
        setupJson.put("params", params);

        return setupJson;
    }

    /**
     * params holds the target and time objects plus a constant state of IDLE, whatever the setup
     * itself contains.
     */
    public static JSONObject getSetupParams(Setup setup) throws JSONException {
        JSONObject params = new JSONObject();

        JSONObject target = fromTarget(setup.getTarget());
        JSONObject when = fromWhen(setup.getWhen());
        params.put("target", target);
        params.put("time", when);
        params.put("state", "IDLE");

        return params;
    }

    public static JSONObject fromGroup(Group group) throws JSONException {
        JSONObject groupJson = new JSONObject();
        groupJson.put("type", group.getType().getType());
        groupJson.put("id", group.getId());

        return groupJson;
    }

    /**
     * name is written only for CONTACT targets; other types carry type and code alone, so
     * parseTargetObject reads their name back as an empty string.
     */
    public static JSONObject fromTarget(Target target) throws JSONException {
        JSONObject targetJson = new JSONObject();
        TargetType type = target.getType();

        targetJson.put("type", type.getType());
        targetJson.put("code", target.getCode());

        if (type == TargetType.CONTACT) {
            targetJson.put("name", target.getName());
        }
        return targetJson;
    }

    /**
     * start and end are always written, including the empty strings parseWhenObject substitutes
     * for missing values.
     */
    public static JSONObject fromWhen(When when) throws JSONException {
        JSONObject whenJson = new JSONObject();
        whenJson.put("type", when.getWhenType().getType());
        whenJson.put("start", when.getStart());
        whenJson.put("end", when.getEnd());

        return whenJson;
    }
}
