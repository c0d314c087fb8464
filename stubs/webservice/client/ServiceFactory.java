/*
 * Stand-in for the vendor's web service client factory: hands on to JAX-WS to make the SOAP client
 * of a service interface.
 */
package webservice.client;

import com.oracle.webservices.api.databinding.DatabindingFactory;
import com.oracle.webservices.api.databinding.WSDLResolver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.Service;

/**
 * Makes JAX-WS SOAP clients. No WSDL is fetched from the service: JAX-WS writes one from the
 * annotated service interface into a local file, once per interface, so an unreachable service
 * only fails when a call is made.
 */
public class ServiceFactory {

    /**
     * When set, this address replaces the one the caller gives (e.g. a loopback stand-in).
     */
    public static final String URL_PROPERTY = "webservice.client.url";

    /** Milliseconds to wait for a connection and for an answer. */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int REQUEST_TIMEOUT = 30000;

    /** The local WSDL written for each service interface. */
    private static final Map<Class<?>, URL> WSDLS = new ConcurrentHashMap<Class<?>, URL>();

    private ServiceFactory() {
    }

    /**
     * @param url the service address; a trailing "?wsdl" is dropped
     * @param type an interface annotated with {@link WebService}
     * @return a client that sends each call of type to the address
     * @throws Exception when the address is not a URL, type is not a service interface, or
     *             JAX-WS cannot make the client
     */
    public static <T> T create(String url, Class<T> type) throws Exception {
        String address = System.getProperty(URL_PROPERTY, url);
        if (address == null) {
            throw new IllegalArgumentException("No service address given.");
        }
        if (address.toLowerCase().endsWith("?wsdl")) {
            address = address.substring(0, address.length() - 5);
        }
        new URL(address);   // throws MalformedURLException for what is no URL
        final WebService ws = type.getAnnotation(WebService.class);
        if (!type.isInterface() || ws == null) {
            throw new IllegalArgumentException(type.getName() + " is not a web service interface.");
        }
        final String namespace = ws.targetNamespace().length() > 0 ? ws.targetNamespace() : namespaceOf(type);
        final String name = ws.name().length() > 0 ? ws.name() : type.getSimpleName();
        final QName serviceName = new QName(namespace, name + "Service");
        final QName portName = new QName(namespace, name + "Port");

        final Service service = Service.create(localWsdl(type, serviceName, portName), serviceName);
        final T port = service.getPort(portName, type);
        final Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        context.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
        context.put("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT);
        return port;
    }

    /**
     * @return a file URL of the WSDL JAX-WS writes for type, written on the first call
     */
    private static synchronized URL localWsdl(Class<?> type, QName serviceName, QName portName) throws IOException {
        URL wsdl = WSDLS.get(type);
        if (wsdl == null) {
            final File file = File.createTempFile(type.getSimpleName(), ".wsdl");
            file.deleteOnExit();
            DatabindingFactory.newInstance().createBuilder(type, null)
                .serviceName(serviceName)
                .portName(portName)
                .createWSDLGenerator()
                .inlineSchema(true)
                .generate(new WSDLResolver() {
                    public Result getWSDL(String suggestedName) {
                        return new StreamResult(file);
                    }

                    public Result getAbstractWSDL(Holder<String> filename) {
                        return null;   // one document holds all
                    }

                    public Result getSchemaOutput(String namespace, Holder<String> filename) {
                        return null;   // schemas are inlined
                    }
                });
            wsdl = file.toURI().toURL();
            WSDLS.put(type, wsdl);
        }
        return wsdl;
    }

    /**
     * The JAX-WS default namespace of a type: its package reversed, e.g. package a.b.c gives
     * "http://c.b.a/".
     */
    private static String namespaceOf(Class<?> type) {
        final String[] parts = type.getPackage().getName().split("\\.");
        final StringBuilder sb = new StringBuilder("http://");
        for (int i = parts.length - 1; i >= 0; i--) {
            sb.append(parts[i]);
            if (i > 0) {
                sb.append('.');
            }
        }
        return sb.append('/').toString();
    }
}
