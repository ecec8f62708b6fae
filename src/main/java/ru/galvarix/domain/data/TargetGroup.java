/*
 * Immutable group of target contacts identified by a code, plus static helpers that search lists
 * of groups by phone or by code. equals and hashCode look only at the code, so groups with the
 * same code but different names or contacts count as equal in sets and maps; deepEquals also
 * compares the name and contacts. The default group and groups from getNewGroup both use the empty
 * code, which isDefault tests for.
 */
package ru.galvarix.domain.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TargetGroup {

    public static final String DEFAULT_CODE = "";
    private final String code;
    private final String name;
    private final List<TargetContact> contacts;

    public TargetGroup(String code, String name, List<TargetContact> contacts) {
        this.code = code;
        this.name = name;
        this.contacts = contacts;
    }

    public static TargetGroup getDefaultGroup() {
        return new TargetGroup(DEFAULT_CODE, "", new ArrayList<TargetContact>());
    }

    public boolean isDefault() {
        return "".equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null && name.trim().length() > 0;
    }

    public List<TargetContact> getContacts() {
        return contacts;
    }

    /**
     * Copies the contacts into a new list, so changing the clone's list leaves this group's list
     * alone; the contact objects themselves are shared.
     */
    @Override
    public TargetGroup clone() {
        List<TargetContact> list = new ArrayList<TargetContact>();
        list.addAll(contacts);
        return new TargetGroup(code, name, list);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof TargetGroup) {
            TargetGroup cg = (TargetGroup) o;
            result = cg.code.equals(code);
        } else {
            result = false;
        }
        return result;
    }

    public boolean deepEquals(Object o) {
        boolean result;
        if (o instanceof TargetGroup) {
            TargetGroup cg = (TargetGroup) o;
            // Contact lists compare element by element and in order, using TargetContact.equals.
            result = cg.code.equals(code) && cg.name.equals(name) && cg.contacts.equals(contacts);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Keeps the code and name and uses the given list as is.
     */
    public TargetGroup getCopyWithContacts(List<TargetContact> contacts) {
        return new TargetGroup(code, name, contacts);
    }

    public static TargetGroup getNewGroup(String name) {
        return new TargetGroup("", name, new ArrayList<TargetContact>());
    }

    /**
     * True as soon as any group has a contact with exactly this phone; an empty list gives false.
     */
    public static boolean containPhone(List<TargetGroup> targetGroups, String phone) {
        boolean result = false;
        for (TargetGroup group : targetGroups) {
            if (containPhone(group, phone)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean containPhone(TargetGroup targetGroup, String phone){
        boolean result = false;
        for(TargetContact contact : targetGroup.getContacts()){
            if(contact.getPhone().equals(phone)){
                result = true;
                break;
            }
        }
        return result;
    }

    public static TargetGroup getGroup(List<TargetGroup> targetGroups, String phone) {
        TargetGroup result = null;
        for (TargetGroup group : targetGroups) {
            for (TargetContact contact : group.getContacts()) {
                // The break leaves only the contact loop, so the scan goes on through later
                // groups. The last group holding the phone is returned, or null if none does.
                if (contact.getPhone().equals(phone)) {
                    result = group;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first group whose code equals the given one, or null.
     */
    public static TargetGroup getGroupByCode(Collection<TargetGroup> targetGroups, String code) {
        TargetGroup result = null;
        for (TargetGroup tg : targetGroups) {
            if (tg.getCode().equals(code)) {
                result = tg;
                break;
            }

        }
        return result;
    }

    /**
     * The new group shares this group's contacts list.
     */
    public TargetGroup changeName(String name) {
        return new TargetGroup(code, name, contacts);
    }
}
