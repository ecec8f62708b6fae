/*
 * Deserializes server JSON strings into entity objects with Gson. Most methods parse the text into
 * a tree, take the root as an object, pull out one named member (bundles, tones, boxes, catalogues
 * or service) and hand it to the shared Gson with a TypeToken, so the generic list type survives
 * erasure. Others read a top-level array or the whole root object. Malformed text raises
 * JsonSyntaxException from the parser, and a root of the wrong kind raises IllegalStateException.
 * A missing member makes the method return null, because Gson maps a null element to null.
 */
package ru.galvarix.data.mapper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.BranchEntity;
import ru.galvarix.data.entity.ChannelEntity;
import ru.galvarix.data.entity.MelodyChildEntity;
import ru.galvarix.data.entity.MelodyEntity;
import ru.galvarix.data.entity.MusicBoxEntity;
import ru.galvarix.data.entity.ServiceEntity;
import ru.galvarix.data.entity.SongEntity;
import ru.galvarix.data.entity.ToolbarItemsEntity;

/**
 * Class used to transform from Strings representing json to valid objects.
 */
public class RBTJsonMapper {

  /**
   * Default-configured Gson shared by every method; Gson instances are thread-safe, so one
   * instance serves all calls.
   */
  private final Gson gson;

  @Inject
  public RBTJsonMapper() {
    this.gson = new Gson();
  }

  /*
  * Deserialize Json data to Tabs Objects
  * */
  public List<ToolbarItemsEntity> transformBundleEntity(String userJsonResponse) throws JsonSyntaxException {
    // The root must be a JSON object; its bundles array becomes the tab entities, and a missing
    // bundles key yields null rather than an empty list.
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    // The anonymous TypeToken subclass keeps List<ToolbarItemsEntity> at runtime; with plain
    // List.class Gson would produce LinkedTreeMap elements instead of entities.
    Type toolbarEntityType = new TypeToken<List<ToolbarItemsEntity>>() {}.getType();
    List<ToolbarItemsEntity> toolbarItemsEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("bundles"), toolbarEntityType);

    return toolbarItemsEntityCollection;
  }

  /*
  * Deserialize Json data to Branch Objects
  * */
  public List<BranchEntity> transformBranchesEntity(String userJsonResponse) throws JsonSyntaxException {
    // Unlike the other methods, this passes the raw string straight to Gson and expects a
    // top-level JSON array.
    Type branchesEntityType = new TypeToken<List<BranchEntity>>() {}.getType();
    List<BranchEntity> branchEntityCollection = gson.fromJson(userJsonResponse, branchesEntityType);

    return branchEntityCollection;
  }

  /*
   * Deserialize Json data to Songs Objects
   * */
  public List<SongEntity> transformSongsEntity(String userJsonResponse) throws JsonSyntaxException {
    // Reads the tones array of a root object; a missing tones key returns null.
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type songEntityType = new TypeToken<List<SongEntity>>() {}.getType();
    List<SongEntity> songsEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("tones"), songEntityType);

    return songsEntityCollection;
  }

  /*
   * Deserialize Json data to Songs Objects
   * */
  public List<SongEntity> transformOtherSongsEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    // Here the root itself must be an array; a root object throws IllegalStateException.
    final JsonArray jsonObject = jelement.getAsJsonArray();

    Type songEntityType = new TypeToken<List<SongEntity>>() {}.getType();
    List<SongEntity> songsEntityCollection = gson.fromJson(jsonObject, songEntityType);

    return songsEntityCollection;
  }

  /*
   * Deserialize Json data to Channel Objects
   * */
  public List<ChannelEntity> transformOtherChannelEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonArray jsonObject = jelement.getAsJsonArray();

    // Deserialized as an array class instead of through a TypeToken.
    ChannelEntity[] channelEntityCollection = gson.fromJson(jsonObject, ChannelEntity[].class);
    // Copied into an ArrayList because Arrays.asList alone is fixed-size, and callers of the
    // returned list could not add or remove entries.
    List<ChannelEntity> channelEntityList = new ArrayList<>(Arrays.asList(channelEntityCollection));

    return channelEntityList;
  }

  /*
   * Deserialize Json data to Song Object
   * */
  public SongEntity transformSongEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    // The whole root object maps to one SongEntity.
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type songEntityType = new TypeToken<SongEntity>() {}.getType();
    SongEntity songsEntityCollection = gson.fromJson(jsonObject, songEntityType);

    return songsEntityCollection;
  }

  /*
  * Deserialize Json data to MusicBoxEntity Objects
  * */
  public List<MusicBoxEntity> transformMusicBoxEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type musicBoxEntityType = new TypeToken<List<MusicBoxEntity>>() {}.getType();
    // Both this and transformChannelEntity read the boxes array, mapping the same JSON into
    // different entity classes.
    List<MusicBoxEntity> musicBoxEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("boxes"), musicBoxEntityType);

    return musicBoxEntityCollection;
  }

  /*
  * Deserialize Json data to ChannelEntity Objects
  * */
  public List<ChannelEntity> transformChannelEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type channelEntityType = new TypeToken<List<ChannelEntity>>() {}.getType();
    List<ChannelEntity> channelEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("boxes"), channelEntityType);

    return channelEntityCollection;
  }

  /*
 * Deserialize Json data to ChannelEntity Object
 * */
  public ChannelEntity transformFavoriteChannelEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type channelEntityType = new TypeToken<ChannelEntity>() {}.getType();
    // The whole root object becomes a single ChannelEntity, not a list.
    ChannelEntity channelEntity = gson.fromJson(jsonObject, channelEntityType);

    return channelEntity;
  }

  /*
   * Deserialize the "service" field of Json data to ServiceEntity Object
   * */
  public ServiceEntity transformServiceEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type serviceEntityType = new TypeToken<ServiceEntity>() {}.getType();
    // Only the nested service object is mapped; a root without it returns null.
    ServiceEntity serviceEntity = gson.fromJson(jsonObject.getAsJsonObject("service"), serviceEntityType);

    return serviceEntity;
  }

  /*
  * Deserialize Json data to Melody  Objects
  * */
  public List<MelodyEntity> transformMelodyEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type melodyEntityType = new TypeToken<List<MelodyEntity>>() {}.getType();
    // Reads catalogues, the same key transformMelodyChildEntity maps into MelodyChildEntity.
    List<MelodyEntity> melodyEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("catalogues"), melodyEntityType);

    return melodyEntityCollection;
  }

  /*
   * Deserialize Json data to MelodyChild  Objects
   * */
  public List<MelodyChildEntity> transformMelodyChildEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type melodyEntityType = new TypeToken<List<MelodyChildEntity>>() {}.getType();
    List<MelodyChildEntity> melodyEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("catalogues"), melodyEntityType);

    return melodyEntityCollection;
  }

  /*
   * Deserialize Json data to Song  Objects
   * */
  public List<SongEntity> transformCatalodSongsEntity(String userJsonResponse) throws JsonSyntaxException {
    final JsonParser jsonParser = new JsonParser();
    final JsonElement jelement = jsonParser.parse(userJsonResponse);
    final JsonObject jsonObject = jelement.getAsJsonObject();

    Type songEntityType = new TypeToken<List<SongEntity>>() {}.getType();
    // Same tones extraction as transformSongsEntity: a root object whose tones array becomes the
    // song entities.
    List<SongEntity> songsEntityCollection = gson.fromJson(jsonObject.getAsJsonArray("tones"), songEntityType);

    return songsEntityCollection;
  }

}
