/*
 * Pairs a PassportNfcRecord with name, tag and label strings for its source; each setter stores
 * its value as given, with no null check.
 */
package passport;

public class PassportRecordWrapper {
    private PassportNfcRecord record;
    private String sourceName;
    private String sourceTag;
    private String sourceLabel;


    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
    }


    public void setRecord(PassportNfcRecord record) {
        this.record = record;
    }


    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }


    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

}
