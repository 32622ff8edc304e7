// Stand-in for the OCR card library's result fields (the library is not served anywhere; the tree
// holds only its OCRCardReader): what was read off a card, and the document type.
package fenvevex.isenselib;

public class OCRCardDetails {
    public String name;
    public String ic;
    public String address;
    public String nationality;
    public int type;
}
