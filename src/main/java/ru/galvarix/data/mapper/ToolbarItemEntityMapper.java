package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.ToolbarItemsEntity;
import ru.galvarix.domain.data.TabData;

/**
 * Class used to transform toolbar item entities into tab data.
 */
public class ToolbarItemEntityMapper {

  /**
   * Fixed tab names, also used as image path segments, so they must match the server's image
   * names.
   */
  public static final String CATALOG_ID = "Каталог";
  public static final String CABINET_ID = "Кабинет";

  /**
   * Size suffix appended to every tab image URL.
   */
  private final String IMG_SIZE = "/108x108";

  @Inject
  ToolbarItemEntityMapper() {
  }

  /**
   * Transform a ToolbarItemsEntity into an TabData.
   *
   * @param toolbarItemsEntity Object to be transformed.
   * @return TabData if valid toolbar item entity, otherwise null.
   */
  private TabData transform(ToolbarItemsEntity toolbarItemsEntity) {
    TabData tabData = null;
    if (toolbarItemsEntity != null) {
      tabData = new TabData();
      tabData.setName(toolbarItemsEntity.getName());
      tabData.setOrder(toolbarItemsEntity.getOrder());
      tabData.setBundleId(toolbarItemsEntity.getReference());
      // Plain http, unlike the https used for catalogue images; name is inserted unencoded.
      tabData.setImgUrl("http://content.tones.example/static/thumbs/botmenu/" + toolbarItemsEntity.getName() + IMG_SIZE);
    }

    return tabData;
  }

  /**
   * Transform a Collection of ToolbarItemsEntity into a collection of TabData,
   * followed by the fixed catalog and cabinet tabs.
   *
   * @param userEntityCollection Object Collection to be transformed.
   * @return list of TabData, skipping null entities.
   */
  public List<TabData> transform(Collection<ToolbarItemsEntity> userEntityCollection) {
    // Null entities are skipped; a null collection throws NullPointerException.
    List<TabData> itemsList = new ArrayList<>();
    TabData tabData;
    for (ToolbarItemsEntity userEntity : userEntityCollection) {
      tabData = transform(userEntity);
      if (tabData != null) {
        itemsList.add(tabData);
      }
    }

    // Catalog and cabinet tabs are always appended last, after server tabs, even when input is
    // empty.
    itemsList.add(new TabData(CATALOG_ID, "http://content.tones.example/static/thumbs/botmenu/" + CATALOG_ID + IMG_SIZE));
    itemsList.add(new TabData(CABINET_ID, "http://content.tones.example/static/thumbs/botmenu/" + CABINET_ID + IMG_SIZE));

    return itemsList;
  }
}
