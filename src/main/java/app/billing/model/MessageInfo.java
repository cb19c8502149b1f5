/*
 * Mutable holder for message texts tied to a status id, filled through setters after the
 * no-argument constructor; `ResponseTextBuilder` reads its summary.
 */
package app.billing.model;

public class MessageInfo {

    private int statusId;
    private String title;
    private String detail;
    private String summary;
    private String suffix;
    private String footer;

    public MessageInfo() {

    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getSummary() {
        return this.summary;
    }

    /**
     * Returns the title, which is null until `setTitle` is called.
     */
    @Override
    public String toString() {
        return this.title;
    }
}
