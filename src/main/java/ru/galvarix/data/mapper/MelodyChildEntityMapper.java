/*
 * Maps MelodyChildEntity items into Melody objects, keeping input order and skipping null entries.
 */
package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.MelodyChildEntity;
import ru.galvarix.domain.data.Melody;

public class MelodyChildEntityMapper {

    @Inject
    MelodyChildEntityMapper() {
    }

    /**
     * Copies only the name and reference; the code, remote id and image URL stay unset, unlike in
     * MelodyEntityMapper. Null input yields null, which the list method filters out.
     */
    private Melody transform(MelodyChildEntity melodyEntity) {
        Melody melody = null;
        if (melodyEntity != null) {
            melody = new Melody();
            melody.setName(melodyEntity.getName());
            melody.setReference(melodyEntity.getReference());
        }
        return melody;
    }

    public List<Melody> transform(Collection<MelodyChildEntity> melodyEntityCollection) {
        List<Melody> itemsList;
        itemsList = new ArrayList<>();
        Melody melody;
        for (MelodyChildEntity melodyEntity : melodyEntityCollection) {
            melody = transform(melodyEntity);
            if (melody != null) {
                itemsList.add(melody);
            }
        }
        return itemsList;
    }
}
