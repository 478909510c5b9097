/*
 * Holds one SMS record with sender, sender name, receiver, sender id, text, cost, two times, IP,
 * integer status and service. Values are stored in the constructor and read through getters, some
 * of which are named after other fields.
 */
package plus.sbs.DeshExpressPro;

public class SmsItem {

    private String sender;
    private String senderName;
    private String receiver;
    private String senderId;
    private String sms;
    private String cost;
    private String time;
    private String sendTime;
    private String ip;
    private int status;
    private String service;

    /**
     * Arguments are stored as given, with status the only numeric value.
     */
    public SmsItem(String sender, String senderName, String receiver, String senderId, String sms, String cost, String time, String sendTime, String ip, int status, String service) {

        this.sender = sender;
        this.senderName = senderName;
        this.receiver = receiver;
        this.senderId = senderId;
        this.sms = sms;
        this.cost = cost;
        this.time = time;
        this.sendTime = sendTime;
        this.ip = ip;
        this.status = status;
        this.service = service;

    }

    public String getSender() {
        return sender;
    }

    /**
     * Returns senderName, while getSender returns the sender field.
     */
    public String getSmsSender() {
        return senderName;
    }

    public String getReceiver() {
        return receiver;
    }

    /**
     * Returns the sms field, the message body.
     */
    public String getText() {
        return sms;
    }

    public String getCost() {
        return cost;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the same time field as getTime.
     */
    public String getActivityDate() {
        return time;
    }

    /**
     * Returns sendTime, which is separate from time.
     */
    public String getDate() {
        return sendTime;
    }

    public String getIp() {
        return ip;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the service field.
     */
    public String getOperatorName() {
        return service;
    }
}
