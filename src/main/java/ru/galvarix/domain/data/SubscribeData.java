/*
 * Immutable bundle holding what a subscription request needs: a captcha, a service type, an answer
 * and a phone. The constructor takes the captcha first and the service type second, which differs
 * from the field order. equals compares all four fields by value and returns false for any other
 * class.
 */
package ru.galvarix.domain.data;

public class SubscribeData {

    private final ServiceType serviceType;
    private final CaptchaData captchaData;
    private final String answer;
    private final String phone;

    public SubscribeData(CaptchaData captchaData, ServiceType serviceType, String answer, String phone) {
        this.serviceType = serviceType;
        this.captchaData = captchaData;
        this.answer = answer;
        this.phone = phone;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public CaptchaData getCaptchaData(){
        return captchaData;
    }

    public String getAnswer() {
        return answer;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof SubscribeData) {
            SubscribeData sd = (SubscribeData) o;
            result = serviceType.equals(sd.serviceType) && answer.equals(sd.answer) && phone.equals(sd.phone) && captchaData.equals(sd.captchaData);
        } else {
            result = false;
        }
        return result;
    }
}
