/*
 * Maps a collection of BranchEntity items into domain Branch objects built from each entity's code
 * and name, keeping input order and dropping null entries. An injected instance holds no state.
 */
package ru.galvarix.data.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.entity.BranchEntity;
import ru.galvarix.domain.data.Branch;

public class BranchesEntityMapper {

    @Inject
    BranchesEntityMapper() {
    }

    private Branch transform(BranchEntity branchItemsEntity) {
        Branch branchItem = null;
        if (branchItemsEntity != null) {
            branchItem = new Branch(branchItemsEntity.getCode(), branchItemsEntity.getName());
        }
        return branchItem;
    }

    /**
     * Iterates the collection directly, so a null collection throws NullPointerException, while an
     * empty one gives an empty list.
     */
    public List<Branch> transform(Collection<BranchEntity> branchEntityCollection) {
        List<Branch> itemsList;
        itemsList = new ArrayList<>();
        Branch branchItem;
        for (BranchEntity branchEntity : branchEntityCollection) {
            branchItem = transform(branchEntity);
            if (branchItem != null) {
                itemsList.add(branchItem);
            }
        }
        return itemsList;
    }
}
