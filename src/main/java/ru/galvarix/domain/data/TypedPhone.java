/*
 * Immutable phone number with a type label. Equality needs both the phone and the type to match,
 * while the hash uses only the phone. Equal instances therefore always share a hash, and numbers
 * that differ only in type collide.
 */
package ru.galvarix.domain.data;

public class TypedPhone {

    private final String phone;
    private final String type;

    public TypedPhone(String phone, String type) {
        this.phone = phone;
        this.type = type;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return phone.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof TypedPhone) {
            TypedPhone p = (TypedPhone) o;
            result = p.phone.equals(phone) && p.type.equals(type);
        } else {
            result = false;
        }
        return result;
    }
}
