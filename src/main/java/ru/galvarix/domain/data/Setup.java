/*
 * Immutable setup tying a service type to a Target, a When and a Group under an integer id, where
 * id 0 marks a default. Changes are made through the change methods, which return new copies, so
 * shared constants such as DEFAULT_ZG can be handed out freely. The static helpers work on
 * Setuppable items: merge combines lists by reference, and getUpdatedSetup and hasUpdatedSetup
 * find a setup with the same id but different content.
 */
package ru.galvarix.domain.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Setup {
    /**
     * Shared by both default constants and by every setup built with getNewSetup, so isDefault is
     * true for all of them.
     */
    public static final int DEFAULT_ID = 0;
    public static final Group DEFAULT_GROUP = new Group(GroupType.USER_KIT, "");
    public static final Setup DEFAULT_ZG = new Setup(DEFAULT_ID, DEFAULT_GROUP, ServiceType.ZAMENI_GOODOK, Target.EVERYONE, When.ALWAYS);
    public static final Setup DEFAULT_PG = new Setup(DEFAULT_ID, DEFAULT_GROUP, ServiceType.PERSONALNY_GOODOK, Target.EVERYONE, When.ALWAYS);

    private final int id;
    private final Group group;
    private final ServiceType serviceType;
    private final Target target;
    private final When when;

    public Setup(int id, Group group, ServiceType serviceType, Target target, When when) {
        this.id = id;
        this.group = group;
        this.serviceType = serviceType;
        this.target = target;
        this.when = when;
    }

    public static Setup getNewSetup(ServiceType serviceType, Target target, When when) {
        return new Setup(DEFAULT_ID, DEFAULT_GROUP, serviceType, target, when);
    }

    public boolean hasTargetGroupWithSameCode(TargetGroup group) {
        return target.getType() == TargetType.GROUP && target.getCode().equals(group.getCode());
    }

    /**
     * Copies the field references, not the Group, Target or When objects themselves.
     */
    public Setup clone() {
        return new Setup(id, group, serviceType, target, when);
    }

    public Setup changeWhen(When when) {
        return new Setup(id, group, serviceType, target, when);
    }

    public Setup changeTarget(Target target) {
        return new Setup(id, group, serviceType, target, when);
    }

    public int getId() {
        return id;
    }

    public Group getGroup() {
        return group;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Target getTarget() {
        return target;
    }

    public When getWhen() {
        return when;
    }

    /**
     * Merges two lists by reference. Items of the second list whose reference is already
     * present in the first list have their setups added to the first list's item;
     * the others are added as they are.
     * @param aList target list, its items receive the setups
     * @param bList addendum list
     * @return merged list
     */
    public static <A extends Setuppable & Referencable> List<A> merge(List<A> aList, List<A> bList) {
        // Keyed by reference, so if aList holds two items with the same reference, only the later
        // one survives.
        Map<Integer, A> map = new HashMap<>();
        for (A a: aList) {
            map.put(a.getReference(), a);
        }

        // Matching aList items are mutated in place. For example, aList refs [1, 2] and bList refs
        // [2, 3] give 1, then 2 with b's setups appended, then 3. A repeated reference within
        // bList merges into its first occurrence.
        for (A b: bList) {
            if (map.containsKey(b.getReference())) {
                A a = map.get(b.getReference());
                if (b.getSetups() != null) {
                    a.addSetups(b.getSetups());
                }
            } else {
                map.put(b.getReference(), b);
            }
        }

        // The result order follows HashMap iteration, not the order of the input lists.
        List<A> result = new ArrayList<>();
        result.addAll(map.values());

        return result;
    }

    public static Setup getDefaultSetup(ServiceType serviceType) {
        // Any service type other than ZAMENI_GOODOK, including null, gets DEFAULT_PG.
        return serviceType == ServiceType.ZAMENI_GOODOK ? DEFAULT_ZG : DEFAULT_PG;
    }

    public boolean isDefault() {
        return id == DEFAULT_ID;
    }

    /**
     * Get the first setup with the same id but different content from the setups list
     * @param setuppable
     * @param setup
     * @return updated setup, or null if there is none
     */
    public static Setup getUpdatedSetup(Setuppable setuppable, Setup setup) {
        // setuppable.getSetups() must be non-null. For example, given a setup with id 7 and a
        // listed id-7 setup whose When differs, that listed setup is returned.
        Setup result = null;
        for (Setup s: setuppable.getSetups()) {
            if (s.getId() == setup.getId() && !s.equals(setup)) {
                result = s;
                break;
            }
        }

        return result;
    }

    public static boolean hasUpdatedSetup(Setuppable setuppable, Setup setup) {
        boolean result = false;
        for (Setup s: setuppable.getSetups()) {
            if (s.getId() == setup.getId() && !s.equals(setup)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * serviceType is compared with ==, which holds because ServiceType has only its constants; the
     * other fields use their own equals.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof Setup) {
            Setup s = (Setup) o;
            result = s.id == id && s.group.equals(group) && s.serviceType == serviceType &&
                    s.target.equals(target) && s.when.equals(when);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Hashing by id alone agrees with equals, but every default setup shares id 0 and so shares
     * one hash.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Returns a copy with the new id and leaves this setup, including the default constants,
     * unchanged.
     */
    public Setup changeId(int id) {
        return new Setup(id, group, serviceType, target, when);
    }
}
