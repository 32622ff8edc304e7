// Stand-in for the OCR card library's reading result (the library is not served anywhere; the tree
// holds only its OCRCardReader): whether the document type was handled, with the fields read.
package fenvevex.isenselib;

public class Result2 {
    public final boolean status;
    public final String name;
    public final String ic;
    public final String address;
    public final String nationality;
    public final int type;

    public Result2(boolean status, String name, String ic, String address, String nationality, int type) {
        this.status = status;
        this.name = name;
        this.ic = ic;
        this.address = address;
        this.nationality = nationality;
        this.type = type;
    }
}
