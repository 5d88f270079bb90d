/*
 * Tests the receipt mediator end to end, without a server. The mediator is built from a Synapse
 * class element through MediatorFactoryFinder and run on a new message context holding an empty
 * SOAP 1.1 envelope. The PDF it writes is then read back with iText. The success test checks that
 * mediation returns true and that the fixed text and each configured value appear on page one; the
 * failure test checks that a missing stamp image raises SynapseException and leaves no receipt
 * file.
 */
package et.anbesabank.wso2.custom.mediators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.MessageContext;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibEtswitchReceiptGeneratorMediatorTest {
    /**
     * Flat name/value pairs: even indexes are property names and odd indexes are their values, so
     * the length must stay even because the builder reads index i + 1.
     */
    private static final String[] CONTACT_AND_TRANSACTION = {
        "country", "Ethiopia", "city", "Addis Ababa", "postalCode", "1000", "vatRegNo", "VAT-77",
        "swiftCode", "EXMPETAA", "email", "info@example.com", "tel", "+251 11 555 1234",
        "fax", "+251 11 555 1235", "tinNo", "TIN-88", "address", "Example Street 1",
        "payer", "Abebe Kebede", "receiver", "Almaz Tesfaye", "paymentDate", "2026-12-11",
        "referenceNo", "FT26345ABCDE", "reason", "Rent payment", "transferredAmount", "1,000.00 ETB",
        "serviceFee", "10.00 ETB", "vat", "1.50 ETB", "totalPaidAmount", "1,011.50 ETB"
    };

    /**
     * Gives each test a new directory that is removed afterwards, so both tests can use
     * receipt.pdf without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Builds the mediator from a <class> element, as the server does; later values override earlier ones.
    private Mediator mediator(File receipt, String stampPath, String... values) throws Exception {
        // Writes a 20 by 20 blank PNG as the logo on every call, overwriting the same file.
        File logo = new File(folder.getRoot(), "logo.png");
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
        StringBuilder xml = new StringBuilder("<class xmlns=\"http://ws.apache.org/ns/synapse\" name=\""
                + LibEtswitchReceiptGeneratorMediator.class.getName() + "\">");
        String[] paths = {"filePath", receipt.getPath(), "bankLogoPath", logo.getPath(), "bankStampPath", stampPath};
        for (String[] properties : new String[][]{paths, CONTACT_AND_TRANSACTION, values}) {
            for (int i = 0; i < properties.length; i += 2) {
                // Values are inserted without XML escaping, so a value containing a quote,
                // ampersand or angle bracket would make stringToOM fail or change the element.
                xml.append("<property name=\"").append(properties[i]).append("\" value=\"").append(properties[i + 1]).append("\"/>");
            }
        }
        return MediatorFactoryFinder.getInstance().getMediator(
                AXIOMUtil.stringToOM(xml.append("</class>").toString()), new Properties());
    }

    private static boolean mediate(Mediator mediator) throws Exception {
        // Each call builds a new environment and configuration, so no state carries over between
        // runs.
        MessageContext synCtx = new Axis2SynapseEnvironment(
                new ConfigurationContext(new AxisConfiguration()), new SynapseConfiguration()).createMessageContext();
        synCtx.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        // True means the mediator let the flow continue.
        return mediator.mediate(synCtx);
    }

    @Test
    public void writesReceiptWithEveryPropertyAndGoesOn() throws Exception {
        File stamp = folder.newFile("stamp.png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", stamp);
        File receipt = new File(folder.getRoot(), "receipt.pdf");

        // The second instance below is built after this one, and its result is discarded; only
        // this instance is run.
        Mediator mediator = mediator(receipt, stamp.getPath());
        // A second instance, configured later, keeps its values to itself
        mediator(new File(folder.getRoot(), "other.pdf"), stamp.getPath(), "payer", "Other Payer");

        assertTrue(mediate(mediator));

        // Only page one is read, so every checked value must fit on that page.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(receipt.getPath()), 1);
        assertTrue(text, text.contains("EXAMPLE BANK S.C."));
        assertTrue(text, text.contains("Transaction Information"));
        assertTrue(text, text.contains("EXAMPLE BANK KEY TO SUCCESS!"));
        // Starting at 1 and stepping by 2 checks only the values, never the property names.
        for (int i = 1; i < CONTACT_AND_TRANSACTION.length; i += 2) {
            assertTrue(CONTACT_AND_TRANSACTION[i] + " in " + text, text.contains(CONTACT_AND_TRANSACTION[i]));
        }
    }

    @Test
    public void missingStampFailsTheFlowAndLeavesNoReceipt() throws Exception {
        File receipt = new File(folder.getRoot(), "receipt.pdf");
        // This stamp path names a file that is never created.
        Mediator mediator = mediator(receipt, new File(folder.getRoot(), "no-stamp.png").getPath());

        try {
            mediate(mediator);
            // fail throws AssertionError, which the catch below does not take, so the test fails
            // if no SynapseException is thrown.
            fail("the flow went on without a receipt");
        } catch (SynapseException expected) {
            // A failed mediation must not leave a partial PDF behind.
            assertFalse(receipt.exists());
        }
    }
}
