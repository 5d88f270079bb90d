/*
 * Writes a one-page A4 PDF receipt to the file at filePath each time the mediator runs. The header
 * band with logo and bank name comes first, then the contact table, then the transaction table
 * drawn over a translucent stamp, then the footer band. Transaction values and file paths are
 * per-instance fields, but the contact details are static, so a value set through one instance's
 * setter is seen by every instance. The message context supplies no receipt data and is passed
 * only to the error handler.
 */
package et.anbesabank.wso2.custom.mediators;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class LibEtswitchReceiptGeneratorMediator extends AbstractMediator {
    private String filePath;
    private String bankLogoPath;
    private String bankStampPath;

    /**
     * Static, so these contact values are shared by every instance of the class, and the last
     * setter call from any instance wins.
     */
    private static String country, city, postalCode, vatRegNo, swiftCode, email, tel, fax, tinNo, address;
    /**
     * Per-instance transaction values, printed as given into the transaction table; nothing here
     * parses or checks them.
     */
    private String payer, receiver, paymentDate, referenceNo, reason, transferredAmount, serviceFee, vat, totalPaidAmount;
    
    /**
     * The lock is on this instance only, so two instances can still generate receipts at once
     * while reading the same static contact fields.
     */
    public synchronized boolean mediate(MessageContext synCtx) {
        FileOutputStream out = null;
        try {
            Document document = new Document(PageSize.A4);
            // The stream is assigned inline so the catch block can tell whether the file was
            // already created or truncated. The writer has to be bound to the document before
            // open().
            PdfWriter writer = PdfWriter.getInstance(document, out = new FileOutputStream(filePath));
            document.open();
            addBankHeader(document, bankLogoPath);
            // The order sets the page layout: header and contacts first, then the transaction
            // table. The stamp is drawn on whatever page is current when this runs.
            addTransactionInformationWithWatermark(document, writer, bankStampPath);
            addFooter(document);
            // Closing the document writes the PDF trailer, and with iText's default settings it
            // also closes the file stream.
            document.close();
            System.out.println("PDF with watermark generated successfully: " + filePath);
        } catch (Exception e) {
            e.printStackTrace();
            // A null stream means the FileOutputStream could not be opened, so there is no partial
            // file to close or delete.
            if (out != null) {
                // Close the stream and remove the partial receipt
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                // The result of delete is ignored, so a file that cannot be removed stays on disk.
                new File(filePath).delete();
            }
            handleException("Could not generate the receipt " + filePath, e, synCtx);
        }
        // Reached after a successful write, letting the mediation flow continue.
        return true;
    }

    /**
     * Builds the blue header band with widths in a 1:4 ratio, so at 100% page width the logo
     * column takes 20% and the name column 80%. It then adds the five-row contact table.
     */
    private static void addBankHeader(Document document, String bankLogoPath) throws Exception {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setWidths(new float[]{1, 4}); // Adjust column widths as needed

        // Add Logo (Left Column)
        Image logo = Image.getInstance(bankLogoPath);
        // scaleToFit keeps the logo's aspect ratio, so a 140x70 image becomes 70x35 points.
        logo.scaleToFit(70, 70);
        logo.setAlignment(Image.ALIGN_CENTER);
        PdfPCell logoCell = new PdfPCell();
        logoCell.addElement(logo);
        logoCell.setBackgroundColor(new BaseColor(0, 153, 255)); // Light blue background color
        logoCell.setBorder(Rectangle.NO_BORDER);
        logoCell.setPadding(10);
        table.addCell(logoCell);

        // Add Bank Info (Right Column)
        Font bankFont = new Font(Font.FontFamily.HELVETICA, 18, Font.BOLD, BaseColor.WHITE);
        Paragraph bankName = new Paragraph("EXAMPLE BANK S.C.", bankFont);
        bankName.setAlignment(Element.ALIGN_CENTER);

        // Create a new PdfPCell for the bank name and set the background color
        PdfPCell infoCell = new PdfPCell();
        infoCell.addElement(bankName);
        infoCell.setBackgroundColor(new BaseColor(0, 153, 255)); // Light blue background color
        infoCell.setBorder(Rectangle.NO_BORDER); // Remove border from the infoCell

        table.addCell(infoCell);
        document.add(table);
        document.add(Chunk.NEWLINE);

        // Equal halves: contact labels on the left, communication details on the right.
        PdfPTable contactTable = new PdfPTable(2);
        contactTable.setWidthPercentage(100);
        contactTable.setWidths(new float[]{1, 1});

        // Plain string concatenation, so a contact field that was never set prints as "Country:
        // null".
        addContactRow(contactTable, "Country: " + country, "Email: " + email);
        addContactRow(contactTable, "City: " + city, "Tel: " + tel);
        addContactRow(contactTable, "Postal Code: " + postalCode, "Fax: " + fax);
        addContactRow(contactTable, "VAT Reg.No.: " + vatRegNo, "TIN No.: " + tinNo);
        addContactRow(contactTable, "SWIFT Code: " + swiftCode, "Address: " + address);
        // Walks every row that addContactRow added and clears the border on each cell.
        for (int i = 0; i < contactTable.getRows().size(); i++) {
            PdfPCell[] cells = contactTable.getRow(i).getCells();
            for (PdfPCell cell : cells) {
                cell.setBorder(Rectangle.NO_BORDER);
            }
        }
        document.add(contactTable);
        document.add(Chunk.NEWLINE);
    }
    /**
     * Adds exactly two cells per call, so each call fills one complete row of the two-column
     * table.
     */
    private static void addContactRow(PdfPTable table, String left, String right) {
        Font leftFont = new Font(Font.FontFamily.HELVETICA, 12);
        Font rightFont = new Font(Font.FontFamily.HELVETICA, 12);
        PdfPCell leftCell = new PdfPCell(new Phrase(left, leftFont));
        leftCell.setBorder(Rectangle.NO_BORDER);
        leftCell.setPadding(7); // Add padding for spacing
        table.addCell(leftCell);
        PdfPCell rightCell = new PdfPCell(new Phrase(right, rightFont));
        rightCell.setBorder(Rectangle.NO_BORDER);
        rightCell.setPadding(7); // Add padding for spacing
        table.addCell(rightCell);
    }

    private void addTransactionInformationWithWatermark(Document document, PdfWriter writer, String bankStampPath) throws Exception {
        // The under-content layer is painted beneath the text and tables, so the stamp shows
        // behind the transaction table.
        PdfContentByte canvas = writer.getDirectContentUnder();

        // Add the watermark
        Image watermark = Image.getInstance(bankStampPath);
        watermark.scaleToFit(170, 170);
        // Coordinates are in points from the page's bottom-left corner. On A4 (595x842), a stamp
        // scaled to 170x170 covers x 200 to 370 and y 290 to 460.
        watermark.setAbsolutePosition(200, 290); // Adjust the position as needed

        // This graphics state applies 40% opacity to everything drawn on this canvas afterwards.
        PdfGState gState = new PdfGState();
        gState.setFillOpacity(0.4f); // Set the opacity level
        gState.setStrokeOpacity(0.4f);
        // It must be set before addImage, or the stamp would be drawn fully opaque.
        canvas.setGState(gState);
        canvas.addImage(watermark);

        Paragraph transactionHeader = new Paragraph("Transaction Information", new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD));
        transactionHeader.setAlignment(Element.ALIGN_CENTER);
        document.add(transactionHeader);
        document.add(Chunk.NEWLINE);

        PdfPTable transactionTable = new PdfPTable(2);
        transactionTable.setWidthPercentage(100);
        transactionTable.setWidths(new float[]{1, 1}); // Set equal column widths
        addTableRow(transactionTable, "Payer:", payer);
        addTableRow(transactionTable, "Receiver:", receiver);
        addTableRow(transactionTable, "Payment Date:", paymentDate);
        addTableRow(transactionTable, "Reference No:", referenceNo);
        addTableRow(transactionTable, "Reason:", reason);
        addTableRow(transactionTable, "Transferred Amount:", transferredAmount);
        addTableRow(transactionTable, "Service Fee:", serviceFee);
        // The 15% appears only in the label; vat is printed as supplied, with no calculation done
        // here.
        addTableRow(transactionTable, "15% VAT:", vat);
        addTableRow(transactionTable, "Total Paid Amount:", totalPaidAmount);
        document.add(transactionTable);
    }

    /**
     * Writes one label/value pair as two boxed cells, with the label bold and the value plain at
     * 13 points, filling one row of the two-column table.
     */
    private static void addTableRow(PdfPTable table, String key, String value) {
        Font keyFont = new Font(Font.FontFamily.HELVETICA, 13, Font.BOLD);
        Font valueFont = new Font(Font.FontFamily.HELVETICA, 13);
        PdfPCell keyCell = new PdfPCell(new Phrase(key, keyFont));
        keyCell.setBorder(Rectangle.BOX);
        keyCell.setPadding(7);
        table.addCell(keyCell);
        PdfPCell valueCell = new PdfPCell(new Phrase(value, valueFont));
        valueCell.setBorder(Rectangle.BOX);
        valueCell.setPadding(7);
        table.addCell(valueCell);
    }

    /**
     * A single full-width blue cell with a centred white slogan, preceded by a blank line to
     * separate it from the transaction table.
     */
    private static void addFooter(Document document) throws Exception {
        Font footerFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD, BaseColor.WHITE);
        Paragraph footer = new Paragraph("EXAMPLE BANK KEY TO SUCCESS!", footerFont);
        footer.setAlignment(Element.ALIGN_CENTER);
        PdfPTable footerTable = new PdfPTable(1);
        footerTable.setWidthPercentage(100);
        PdfPCell footerCell = new PdfPCell(footer);
        footerCell.setBackgroundColor(new BaseColor(0, 153, 255)); // Light blue background color
        footerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        footerCell.setPadding(8);
        footerTable.addCell(footerCell);
        document.add(Chunk.NEWLINE);
        document.add(footerTable);
    }
    /**
     * These three paths must all be set before mediate runs: the output PDF, the header logo and
     * the watermark stamp image.
     */
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getBankLogoPath() {
        return bankLogoPath;
    }
    public void setBankLogoPath(String bankLogoPath) {
        this.bankLogoPath = bankLogoPath;
    }
    public String getBankStampPath() {
        return bankStampPath;
    }
    public void setBankStampPath(String bankStampPath) {
        this.bankStampPath = bankStampPath;
    }

    public String getPayer() { return payer; }
    public void setPayer(String payer) { this.payer = payer; }
    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; }
    public String getPaymentDate() { return paymentDate; }
    public void setPaymentDate(String paymentDate) { this.paymentDate = paymentDate; }
    public String getReferenceNo() { return referenceNo; }
    public void setReferenceNo(String referenceNo) { this.referenceNo = referenceNo; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getTransferredAmount() { return transferredAmount; }
    public void setTransferredAmount(String transferredAmount) { this.transferredAmount = transferredAmount; }
    public String getServiceFee() { return serviceFee; }
    public void setServiceFee(String serviceFee) { this.serviceFee = serviceFee; }
    public String getVat() { return vat; }
    public void setVat(String vat) { this.vat = vat; }
    public String getTotalPaidAmount() { return totalPaidAmount; }
    public void setTotalPaidAmount(String totalPaidAmount) { this.totalPaidAmount = totalPaidAmount; }

    public String getCountry() { return country; }
    /**
     * Assigns through the class name because the field is static, so every instance picks up the
     * new country.
     */
    public void setCountry(String country) { LibEtswitchReceiptGeneratorMediator.country = country; }
    public String getCity() { return city; }
    public void setCity(String city) { LibEtswitchReceiptGeneratorMediator.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { LibEtswitchReceiptGeneratorMediator.postalCode = postalCode; }
    public String getVatRegNo() { return vatRegNo; }
    public void setVatRegNo(String vatRegNo) { LibEtswitchReceiptGeneratorMediator.vatRegNo = vatRegNo; }
    public String getSwiftCode() { return swiftCode; }
    public void setSwiftCode(String swiftCode) { LibEtswitchReceiptGeneratorMediator.swiftCode = swiftCode; }
    public String getEmail() { return email; }
    public void setEmail(String email) { LibEtswitchReceiptGeneratorMediator.email = email; }
    public String getTel() { return tel; }
    public void setTel(String tel) { LibEtswitchReceiptGeneratorMediator.tel = tel; }
    public String getFax() { return fax; }
    public void setFax(String fax) { LibEtswitchReceiptGeneratorMediator.fax = fax; }
    public String getTinNo() { return tinNo; }
    public void setTinNo(String tinNo) { LibEtswitchReceiptGeneratorMediator.tinNo = tinNo; }
    public String getAddress() { return address; }
    public void setAddress(String address) { LibEtswitchReceiptGeneratorMediator.address = address; }
}
