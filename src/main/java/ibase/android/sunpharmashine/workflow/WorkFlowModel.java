/*
 * Holds one workflow record as fifteen string values that are set once in the constructor and then
 * only read through public final fields, so an instance cannot change after it is built.
 */
package ibase.android.sunpharmashine.workflow;

public final class WorkFlowModel {
    /**
     * No field is checked or converted, so null, empty or non-numeric text passes through
     * unchanged.
     */
    public final String sIGNFOR;
    public final String cONTEXT1;
    public final String cONTEXT2;
    public final String cONTEXT3;
    public final String cREATEDATE;
    public final String rOLECODESIGN;
    public final String rEFSER;
    public final String rEFID;
    public final String lINENO;
    public final String sIGNSTATUS;
    public final String oBJNAME;
    public final String uSERINPUT;
    public final String wRKFLWOPT;
    public final String uPDATE_FLAG;
    public final String SIGNREMARKS;

    /**
     * Every parameter is a String and they bind by position, so swapping two arguments still
     * compiles.
     */
    public WorkFlowModel(final String sIGNFOR, final String cONTEXT1, final String cONTEXT2, final String cONTEXT3, final String cREATEDATE, final String rOLECODESIGN, final String rEFSER, final String rEFID, final String lINENO, final String sIGNSTATUS, final String oBJNAME, final String uSERINPUT, final String wRKFLWOPT, final String uPDATE_FLAG, final String sIGNREMARKS) {
        this.sIGNFOR = sIGNFOR;
        this.cONTEXT1 = cONTEXT1;
        this.cONTEXT2 = cONTEXT2;
        this.cONTEXT3 = cONTEXT3;
        this.cREATEDATE = cREATEDATE;
        this.rOLECODESIGN = rOLECODESIGN;
        this.rEFSER = rEFSER;
        this.rEFID = rEFID;
        this.lINENO = lINENO;
        this.sIGNSTATUS = sIGNSTATUS;
        this.oBJNAME = oBJNAME;
        this.uSERINPUT = uSERINPUT;
        this.wRKFLWOPT = wRKFLWOPT;
        this.uPDATE_FLAG = uPDATE_FLAG;
        // The field is named SIGNREMARKS and is filled from the parameter sIGNREMARKS, last in the
        // list.
        this.SIGNREMARKS = sIGNREMARKS;
    }
}
