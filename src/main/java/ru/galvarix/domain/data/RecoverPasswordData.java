/*
 * Immutable input for password recovery: captcha data, the captcha answer, the phone and a branch.
 */
package ru.galvarix.domain.data;

public class RecoverPasswordData {
    private final CaptchaData captchaData;
    private final String answer;
    private final String phone; // abonent code
    private final String branch;

    public RecoverPasswordData(CaptchaData captchaData, String answer, String phone,
                               String branch) {
        this.captchaData = captchaData;
        this.answer = answer;
        this.phone = phone;
        this.branch = branch;
    }

    public CaptchaData getCaptchaData() {
        return captchaData;
    }

    public String getAnswer() {
        return answer;
    }

    public String getPhone() {
        return phone;
    }

    public String getBranch() {
        return branch;
    }

    /**
     * Concatenates answer, phone and the captcha key. Branch is left out, so entries that differ
     * only in branch collide but stay distinct under equals.
     */
    @Override
    public int hashCode() {
        return (answer + phone + captchaData.getKey()).hashCode();
    }

    /**
     * answer, phone, captchaData and branch must be non-null on this object for the comparison to
     * run without a NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof RecoverPasswordData) {
            RecoverPasswordData sd = (RecoverPasswordData) o;
            result = answer.equals(sd.answer) && phone.equals(sd.phone)
                && captchaData.equals(sd.captchaData) && branch.equals(sd.branch);
        } else {
            result = false;
        }

        return result;
    }
}
