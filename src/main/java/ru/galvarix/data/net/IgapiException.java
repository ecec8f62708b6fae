/*
 * Models an error reported in the JSON body of an API response, and sorts its numeric code into
 * outcome groups. The static helpers read a body shaped as
 * {"response":{"code":..,"message":..,"info":..}}. hasIgapiException checks for a code and
 * message, and getIgapiException builds the exception, swapping in a local message for codes found
 * in errorMessagesMap. throwIgapiExceptionIfAny ties these together for callers that only want a
 * throw. The is...Error methods classify the code by binary search over the static arrays.
 */
package ru.galvarix.data.net;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IgapiException extends Exception {

    static public final String INVALID_PAGINATION = "igapi.pagination.parameters.invalid";

    /**
     * Every code array here is searched with Arrays.binarySearch, so each must stay in ascending
     * order, as they all are now; an out-of-order insert can make a listed code read as absent.
     */
    static public final int[] ENDPOINT_INTERNAL_ERROR = {4,100001,100002,100003,100004,100005,100006,100012,300002,300004,300005,301004,
            301012,301023,301056,301091,301093,301506,301507,301526,302010,302206,
            302350,303099,303100,303101,303107,303112,303115,303116,303117,303120,303121,308020,308036,
            308046,309001,309004,309006,309007,309120,309123,310010,310012,310013};

    static public final int[] NO_CONTENT = {303013,307004,308002,308005,308024};

    static public final int[] FORBIDDEN = {301005,301006,301008,301009,301011,301013,301014,301015,301088,
            301092,301505,302024,302026,302027,302044,302138,302267,302269,302270,302304,302309,303055,
            303068,303078,303081,308003,308037,308038,308040,309002,309118,309119,309126,309130,310001,312017,317003,317011,326135,329017};

    /**
     * Codes in this group count as success even when they arrive in an error body, so
     * throwIgapiExceptionIfAny does not throw for them.
     */
    static public final int[] SUCCESS = {0,1,3,308023,309008,309122};

    static public final int[] NOT_FOUND = {301001,301511,302003,302017,302022,302056,302073,302236,
            302252,303002,303032,303052,306036,309003,312008,326131,329016};

    // must stay sorted: looked up with Arrays.binarySearch
    static public final int[] BAD_REQUEST = {100007,200001,200002,200005,200007,200010,
            201002,202002,205001,300001,301002,301003,301019,302001,302011,302012,302018,302020,
            302040,302048,302064,302065,302071,302072,302074,302079,302080,
            302108,302110,302111,302124,302125,302128,302129,302133,302137,302146,302149,302202,
            302203,302212,302232,302242,302246,302266,302315,302325,
            303001,303003,303011,303014,303015,303023,303024,303031,303043,303057,303060,303063,
            303079,303089,307006,308001,308027,308042,308043,309005,309024,309115,309116,310011,312004,
            312005,316002, 320002};

    /**
     * Keys are codes whose server message is replaced by the text here when getIgapiException
     * builds an exception; codes absent from the map keep the server's message.
     */
    static public final HashMap<Integer,String> errorMessagesMap = new HashMap<>();


    static {
        errorMessagesMap.put(301001,"Что то пошло не так");
        errorMessagesMap.put(302011,"Этот контент был куплен ранее.");
        errorMessagesMap.put(301028, "Превышен лимит попыток авторизации в день.");
        errorMessagesMap.put(100001, "Превышен лимит попыток приостановки услуги в день.");
        errorMessagesMap.put(303023, "Лимит мелодий в профиле достиг максимума.");

        errorMessagesMap.put(301009, "Регистрация невозможна, возможно, абонент уже был зарегистрирован ранее.");
        errorMessagesMap.put(303099,"Операция не выполнена из-за внутренней ошибки, попробуйте позже");
        errorMessagesMap.put(308023,"Мелодия уже была подарена ранее.");
        errorMessagesMap.put(309007,"Произошла ошибка при подключении/отключении услуги.");
        errorMessagesMap.put(301008,"Невозможно получить код для подтверждения. Вероятно, абонент уже зарегистрирован.");
        errorMessagesMap.put(303003,"Превышен лимит групп в адресной книге.");
        errorMessagesMap.put(301547,"Превышено колличество попыток переключеня состояния подписки.");

    }

    private final int code;
    private final String message;
    private final String info;

    public IgapiException(int code, String message, String info) {
        this.code = code;
        this.message = message;
        this.info = info;
    }

    public int getCode() {
        return code;
    }

    public boolean isEndpointInternalError(){
        return Arrays.binarySearch(ENDPOINT_INTERNAL_ERROR, code) >= 0;
    }
    public boolean isNoContentError(){
        return Arrays.binarySearch(NO_CONTENT, code) >= 0;
    }
    public boolean isForbiddenError(){
        return Arrays.binarySearch(FORBIDDEN, code) >= 0;
    }
    public boolean isSuccess(){
        return Arrays.binarySearch(SUCCESS, code) >= 0;
    }
    public boolean isNotFoundError(){ return Arrays.binarySearch(NOT_FOUND, code) >= 0; }
    public boolean isBadRequestError(){
        return Arrays.binarySearch(BAD_REQUEST, code) >= 0;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getInfo() {
        return info;
    }

    public static boolean hasIgapiException(int statusCode, String body) {
        boolean has = false;
        // An HTTP 200 body is never treated as an error here, and a body that is not a JSON object
        // yields false rather than an exception.
        if(statusCode != HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jo = new JSONObject(body);
                has = hasIgapiException(jo);
            } catch (JSONException e) {
            }
        }
        return has;
    }

    public static boolean hasIgapiException(JSONObject jo) {
        boolean has = false;
        try {
            JSONObject response = jo.getJSONObject("response");
            // Both code and message must be present; a missing response object also gives false.
            has = response.has("code") && response.has("message");
        } catch (JSONException e) {
        }
        return has;
    }

    public static IgapiException getIgapiException(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        return getIgapiException(jsonObject);
    }

    public static void throwIgapiExceptionIfAny(int statusCode, String body) throws IgapiException{
        try {
            if (hasIgapiException(statusCode, body)) {
                IgapiException exception = getIgapiException(body);
                // Parse failures are swallowed, so a malformed body never throws; only a code
                // outside SUCCESS is thrown. For example, code 308023 is in SUCCESS and passes
                // silently.
                if (!exception.isSuccess()) throw exception;
            }
        } catch (JSONException e) {
        }
    }

    public static IgapiException getIgapiException(JSONObject jsonObject) throws JSONException {
        JSONObject response = jsonObject.getJSONObject("response");
        Integer code = response.getInt("code");
        String message = response.getString("message");
        // Info is optional and defaults to an empty string, never null.
        String info = "";
        if(response.has("info")){
            info = response.getString("info");
        }
        if(IgapiException.errorMessagesMap.containsKey(code)){
            message = IgapiException.errorMessagesMap.get(code);
        }

        return new IgapiException(code, message, info);
    }

    public boolean isInvalidPaginationError() {
        // For codes in errorMessagesMap the message has already been replaced, so this can only be
        // true for unmapped codes; 302011, for instance, is in BAD_REQUEST but mapped, so this
        // returns false.
        return isBadRequestError() && message.equals(INVALID_PAGINATION);
    }
}
