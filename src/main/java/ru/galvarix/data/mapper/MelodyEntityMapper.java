/*
 * Maps MelodyEntity items into Melody objects, copying name, code, reference and remote id and
 * building an image URL from the category name; null entries are skipped and input order is kept.
 */
package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.MelodyEntity;
import ru.galvarix.domain.data.Melody;

public class MelodyEntityMapper {

    @Inject
    MelodyEntityMapper() {
    }

    /**
     * The image URL is the melody name inserted as it is between a fixed prefix and a size suffix.
     * Null input yields null, which the list method drops, so the returned list may be shorter
     * than the input.
     */
    private Melody transform(MelodyEntity melodyEntity) {
        Melody melody = null;
        if (melodyEntity != null) {
            melody = new Melody();
            melody.setName(melodyEntity.getName());
            melody.setCode(melodyEntity.getCode());
            melody.setReference(melodyEntity.getReference());
            melody.setRemoteId(melodyEntity.getRemoteId());
            melody.setImgUrl("https://content.example/static/thumbs/category/"
                    + melodyEntity.getName() + "/800x800");
        }
        return melody;
    }

    public List<Melody> transform(Collection<MelodyEntity> melodyEntityCollection) {
        List<Melody> itemsList = new ArrayList<>();
        Melody melody;
        for (MelodyEntity melodyEntity : melodyEntityCollection) {
            melody = transform(melodyEntity);
            if (melody != null) {
                itemsList.add(melody);
            }
        }
        return itemsList;
    }
}
