/*
 * Rewrites the setup lists of a collection of setuppables after a target group changes.
 * updateGroup swaps each setup aimed at the group for one whose target is rebuilt from the group,
 * and deleteGroup drops such setups. A setup matches when its target type is the GROUP constant
 * and its code equals the group's code; names play no part. Items with null setups are skipped,
 * and the others get a fresh list in the original order.
 */
package ru.galvarix.domain.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SetuppableUtil {
    public static <A extends Setuppable> void updateGroup(Collection<A> setuppables, TargetGroup
            group) {
        for (A setuppable : setuppables) {
            List<Setup> setups = setuppable.getSetups();
            if (setups != null) {
                List<Setup> newSetups = new ArrayList<Setup>();
                for (Setup setup : setups) {
                    Target target = setup.getTarget();
                    if (target.getType() == TargetType.GROUP && target.getCode().equals(group.getCode())) {
                        newSetups.add(setup.changeTarget(Target.fromTargetGroup(group)));
                    } else {
                        newSetups.add(setup);
                    }
                }
                // Assigns a new list instead of editing the old one, so a list obtained earlier
                // from getSetups keeps its old contents.
                setuppable.setSetups(newSetups);
            }
        }
    }

    public static <A extends Setuppable> void deleteGroup(Collection<A> setuppables, TargetGroup group) {
        for (A setuppable : setuppables) {
            List<Setup> setups = setuppable.getSetups();
            if (setups != null) {
                List<Setup> newSetups = new ArrayList<Setup>();
                for (Setup setup : setups) {
                    Target target = setup.getTarget();
                    if (target.getType() == TargetType.GROUP && target.getCode().equals(group.getCode())) {
                        continue;
                    }
                    newSetups.add(setup);
                }
                setuppable.setSetups(newSetups);
            }
        }
    }
}
