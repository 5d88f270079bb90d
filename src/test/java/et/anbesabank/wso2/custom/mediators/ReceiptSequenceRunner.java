/*
 * Command-line driver: the one argument is the path to a Synapse configuration file.
 */
package et.anbesabank.wso2.custom.mediators;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.XMLConfigurationBuilder;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

// Does the server's part with Apache Synapse's engine: loads a Synapse configuration
// and injects one message into its main sequence.
public class ReceiptSequenceRunner {
    public static void main(String[] args) throws Exception {
        SynapseConfiguration config;
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException; try-with-resources
        // closes the file once parsing ends.
        try (InputStream in = new FileInputStream(args[0])) {
            config = XMLConfigurationBuilder.getConfiguration(in, new Properties());
        }
        Axis2SynapseEnvironment environment =
                new Axis2SynapseEnvironment(new ConfigurationContext(new AxisConfiguration()), config);
        MessageContext synCtx = environment.createMessageContext();
        // The message carries an empty SOAP 1.1 envelope, so the sequence works only from its
        // configured properties.
        synCtx.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        environment.injectMessage(synCtx);
    }
}
