/*
 * Immutable contact with a name and a phone. Equality needs both to match, and the hash comes from
 * their concatenation, so equal contacts always hash alike.
 */
package ru.galvarix.domain.data;

public class TargetContact {
    private final String name;
    private final String phone;

    public TargetContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int hashCode() {
        return (name + phone).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof TargetContact) {
            TargetContact c = (TargetContact) o;
            result = c.name.equals(name) && c.phone.equals(phone);
        } else {
            result = false;
        }
        return result;
    }
}
