package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.MusicBoxEntity;
import ru.galvarix.domain.data.CatalogueData;

/**
 * Class used to transform music box entities into catalogue data.
 */
public class MusicBoxesEntityMapper {

  /**
   * Constructor is package-private and empty; instances come from the Dagger factory, though
   * transform is static and needs no instance.
   */
  @Inject
  MusicBoxesEntityMapper() {

  }

  /**
   * Transform a MusicBoxEntity into an CatalogueData.
   *
   * @param musicBoxItemsEntity Object to be transformed.
   * @param favList ids of favourite songs, passed on to the song mapper
   * @return CatalogueData if valid music box entity, otherwise null.
   */
  private static CatalogueData transform(MusicBoxEntity musicBoxItemsEntity, List<Integer> favList) {
    // Stays null when the entity is null, which the collection overload uses to skip the entry.
    CatalogueData catalogueDataItem = null;
    if (musicBoxItemsEntity != null) {
      catalogueDataItem = new CatalogueData();
      catalogueDataItem.setName(musicBoxItemsEntity.getName());
      catalogueDataItem.setPrice(musicBoxItemsEntity.getPrice());
      catalogueDataItem.setReference(musicBoxItemsEntity.getReference());
      // Favourite ids go down to the song mapper so each song can be marked against them.
      catalogueDataItem.setSongs(BranchSongsMapper.transform(musicBoxItemsEntity.getSongs(), favList));
      // Cover URL is built from the raw box name with no encoding, so a name with spaces or
      // slashes yields a different path.
      catalogueDataItem.setCoverImgUrl("https://content.tones.example/static/thumbs/mbox/"
          + musicBoxItemsEntity.getName() + "/800x800");
      // Marks this item as a music box, unlike channel items built by ParseUtil which never set
      // this flag.
      catalogueDataItem.setMusicBox(true);
    }
    return catalogueDataItem;
  }

  /**
   * Transform a Collection of MusicBoxEntity into a collection of CatalogueData.
   *
   * @param musicBoxEntityCollection Object Collection to be transformed.
   * @param favList ids of favourite songs, passed on to the song mapper
   * @return list of CatalogueData, skipping null entities.
   */
  public static List<CatalogueData> transform(Collection<MusicBoxEntity> musicBoxEntityCollection, List<Integer> favList) {
    List<CatalogueData> itemsList = new ArrayList<>();
    CatalogueData catalogueDataItem;
    // Throws NullPointerException if the collection itself is null; only null elements are
    // tolerated.
    for (MusicBoxEntity musicBoxEntity : musicBoxEntityCollection) {
      catalogueDataItem = transform(musicBoxEntity, favList);
      if (catalogueDataItem != null) {
        itemsList.add(catalogueDataItem);
      }
    }
    // Never null; empty input gives an empty list, and output order follows the collection's
    // iteration order.
    return itemsList;
  }
}
