/*
 * Converts ChannelEntity records into CatalogueData entries, mapping each channel's songs through
 * BranchSongsMapper and deriving a cover URL from the channel name.
 */
package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.ChannelEntity;
import ru.galvarix.domain.data.CatalogueData;

public class ChannelsEntityMapper {

    @Inject
    ChannelsEntityMapper() {
    }

    /**
     * The same favorite reference list marks both this channel and its songs. Because the songs
     * pass through BranchSongsMapper, this call makes blocking cover-image requests. Null input
     * gives null, and the channel name is placed between a fixed prefix and a size suffix as it
     * is.
     */
    public static CatalogueData transform(ChannelEntity musicBoxItemsEntity, List<Integer> favoriteRef) {
        CatalogueData catalogueDataItem = null;
        if (musicBoxItemsEntity != null) {
            catalogueDataItem = new CatalogueData();
            catalogueDataItem.setName(musicBoxItemsEntity.getName());
            catalogueDataItem.setPrice(musicBoxItemsEntity.getPrice());
            catalogueDataItem.setReference(musicBoxItemsEntity.getReference());
            catalogueDataItem.setSongs(BranchSongsMapper.transform(musicBoxItemsEntity.getSongs(), favoriteRef));
            catalogueDataItem.setCoverImgUrl("https://content.example/static/thumbs/channel/"
                    + musicBoxItemsEntity.getName() + "/800x800");
            if (favoriteRef.contains(catalogueDataItem.getReference())) {
                catalogueDataItem.setFavorite(true);
            }
        }
        return catalogueDataItem;
    }

    /**
     * Null channels are dropped; each channel gets its own artist URL cache, since
     * BranchSongsMapper builds one per song list.
     */
    public static List<CatalogueData> transform(Collection<ChannelEntity> channelEntityCollection, List<Integer> favoriteRef) {
        List<CatalogueData> itemsList = new ArrayList<>();
        CatalogueData catalogueDataItem;
        for (ChannelEntity musicBoxEntity : channelEntityCollection) {
            catalogueDataItem = transform(musicBoxEntity, favoriteRef);
            if (catalogueDataItem != null) {
                itemsList.add(catalogueDataItem);
            }
        }
        return itemsList;
    }
}
