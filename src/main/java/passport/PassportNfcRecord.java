/*
 * Holds data read from a passport chip as plain mutable fields: text details, images with optional
 * Base64 copies, a public key, and raw lists whose element types are not fixed here. Setters store
 * each value as given, with no copying, parsing or null checks, so a list or byte array the caller
 * changes later changes here too. Nine getters expose the core identity and date fields; the other
 * values are read back only through toString.
 */
package passport;

import android.graphics.Bitmap;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

/**
 * Passport NFC record
 */
public class PassportNfcRecord {

    private String name;
    private String surname;
    /**
     * Kept apart from birthDate; nothing here derives one from the other, and getBirthDate returns
     * only birthDate.
     */
    private String fullDateOfBirth;
    private String personalNumber;
    private String gender;
    private String birthDate;
    private String expiryDate;
    private String serialNumber;
    private String nationality;
    private String issuerAuthority;
    /**
     * Dates are held as strings in whatever format the caller passes; nothing here parses them.
     */
    private String issueDate;

    /**
     * Separate from portraitImage; toString prints both, and either may be null.
     */
    private Bitmap faceImage;

    /**
     * Printed through the key's own toString, so its text depends on the key implementation.
     */
    private PublicKey docPublicKey;

    private Bitmap signatureImage;

    // base 64 encoded signature image
    private String signatureBase64;

    /**
     * Raw List: any element type is accepted, and toString prints it through the list's own
     * toString.
     */
    private List fingerprints;

    private String custodyInformation;

    private String nameOfHolder;

    /**
     * Raw list, stored independently of name, surname and nameOfHolder.
     */
    private List otherNames;

    private List otherValidTDNumbers;

    private List permanentAddress;

    private String personalSummary;
    private List placeOfBirth;
    private String profession;

    /**
     * Raw bytes. toString prints them as signed decimals, so bytes 0x01 and 0xFE print as [1, -2],
     * and a null array prints as null.
     */
    private byte[] proofOfCitizenship;

    /**
     * Primitive int, so it reads 0 until setTag is called.
     */
    private int tag;

    /**
     * Raw list kept apart from tag; nothing here checks that the two agree.
     */
    private List tagPresenceList;

    private String telephone;

    private String title;

    // region Image holders

    private Bitmap portraitImage;

    // base 64 encoded portrait image
    private String portraitImageBase64;

    // endregion

    // region PassportNFCRecord Setters and Getters

    public void setPersonalSummary(String personalSummary) {
        this.personalSummary = personalSummary;
    }

    /**
     * Place of birth is held as a list, not a single string, and the reference is kept as given.
     */
    public void setPlaceOfBirth(List placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setPortraitImage(Bitmap portraitImage) {
        this.portraitImage = portraitImage;
    }

    public void setPortraitImageBase64(String portraitImageBase64) {
        this.portraitImageBase64 = portraitImageBase64;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setProofOfCitizenship(byte[] proofOfCitizenship) {
        this.proofOfCitizenship = proofOfCitizenship;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setTagPresenceList(List tagPresenceList) {
        this.tagPresenceList = tagPresenceList;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns exactly the string last passed to setBirthDate, or null if it was never set.
     */
    public String getBirthDate() {
        return birthDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getGender() {
        return gender;
    }

    public String getIssuerAuthority() {
        return issuerAuthority;
    }

    public String getNationality() {
        return nationality;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSurname() {
        return surname;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setCustodyInformation(String custodyInformation) {
        this.custodyInformation = custodyInformation;
    }

    public void setDocPublicKey(PublicKey publicKey) {
        this.docPublicKey = publicKey;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setFingerprints(List fingerprints) {
        this.fingerprints = fingerprints;
    }

    public void setFullDateOfBirth(String fullDateOfBirth) {
        this.fullDateOfBirth = fullDateOfBirth;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIssuerAuthority(String issuerAuthority) {
        this.issuerAuthority = issuerAuthority;
    }

    /**
     * Name and surname are stored separately; nameOfHolder is a third, independent field.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNameOfHolder(String nameOfHolder) {
        this.nameOfHolder = nameOfHolder;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setOtherNames(List otherNames) {
        this.otherNames = otherNames;
    }

    public void setOtherValidTDNumbers(List otherValidTDNumbers) {
        this.otherValidTDNumbers = otherValidTDNumbers;
    }

    public void setPermanentAddress(List permanentAddress) {
        this.permanentAddress = permanentAddress;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }
    // endregion

    @Override
    public String toString() {
        // The prefix reads PassportNFCRecord, not the class name, and signatureImage appears under
        // the label signature. String values are wrapped in single quotes, so an unset one prints
        // as name='null'.
        return "PassportNFCRecord{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", personalNumber='" + personalNumber + '\'' +
                ", gender='" + gender + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", expiryDate='" + expiryDate + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", nationality='" + nationality + '\'' +
                ", issuerAuthority='" + issuerAuthority + '\'' +
                ", faceImage=" + faceImage +
                ", portraitImage=" + portraitImage +
                ", portraitImageBase64='" + portraitImageBase64 + '\'' +
                ", signature=" + signatureImage +
                ", signatureBase64='" + signatureBase64 + '\'' +
                ", fingerprints=" + fingerprints +
                ", custodyInformation='" + custodyInformation + '\'' +
                ", fullDateOfBirth='" + fullDateOfBirth + '\'' +
                ", nameOfHolder='" + nameOfHolder + '\'' +
                ", otherNames=" + otherNames +
                ", otherValidTDNumbers=" + otherValidTDNumbers +
                ", permanentAddress=" + permanentAddress +
                ", personalSummary='" + personalSummary + '\'' +
                ", placeOfBirth=" + placeOfBirth +
                ", profession='" + profession + '\'' +
                ", proofOfCitizenship=" + Arrays.toString(proofOfCitizenship) +
                ", tag=" + tag +
                ", tagPresenceList=" + tagPresenceList +
                ", telephone='" + telephone + '\'' +
                ", title='" + title + '\'' +
                ", docPublicKey=" + docPublicKey +
                '}';
    }

}
