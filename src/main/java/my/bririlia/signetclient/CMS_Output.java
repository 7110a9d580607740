package my.bririlia.signetclient;

/** What SignetClient.verifyCMS gives: 0 and the signed content with the signer's PEM, or a fault code. */
public class CMS_Output {
    public final int status;
    public final byte[] signedData;
    public final byte[] signerCert;

    public CMS_Output(int status, byte[] signedData, byte[] signerCert) {
        this.status = status;
        this.signedData = signedData;
        this.signerCert = signerCert;
    }
}
