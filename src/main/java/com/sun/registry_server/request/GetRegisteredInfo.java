package com.sun.registry_server.request;

import com.sun.registry_server.SOAPFaultException;
import com.sun.registry_server.response.UDDIResponse;
import com.sun.registry_server.store.UDDIDirectory;
import com.sun.registry_server.store.UDDIStore;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * get_registeredInfo: the publisher's businesses and visible tModels.
 **/

public class GetRegisteredInfo extends UDDIRequest {

    public GetRegisteredInfo(Node request) {
        super(request, true) ;
    }

    public UDDIResponse execute(UDDIDirectory directory, String publisher)
      throws SOAPFaultException {

        UDDIStore store = directory.getStore() ;
        String owned = "/xnode:Envelope[@xnode:owner=\"" + publisher + "\"]/uddi:" ;
        Vector businesses = store.findElements(owned + "businessEntity") ;
        Vector tModels = store.findElements(owned + "tModel") ;
        UDDIResponse response = new UDDIResponse("registeredInfo", directory.getOperator()) ;
        Element infos = response.add(response.getRoot(), "businessInfos") ;

        for (int i = 0; i < businesses.size(); i++) {

            Element business = (Element) businesses.get(i) ;
            Element info = info(response, infos, "businessInfo", business, "businessKey") ;
            Element services = response.add(info, "serviceInfos") ;
            Vector list = getChildren(business, "businessServices") ;

            for (int j = 0; j < list.size(); j++) {

                Vector children = getChildren((Element) list.get(j), "businessService") ;

                for (int k = 0; k < children.size(); k++)
                    info(response, services, "serviceInfo", (Element) children.get(k), "serviceKey").
                      setAttribute("businessKey", business.getAttribute("businessKey")) ;

            }

        }

        infos = response.add(response.getRoot(), "tModelInfos") ;

        for (int i = 0; i < tModels.size(); i++) {

            if (!UDDIStore.isHidden((Element) tModels.get(i)))
                info(response, infos, "tModelInfo", (Element) tModels.get(i), "tModelKey") ;

        }

        return response ;

    }

    /**
      * Appends to <code>parent</code> the info <code>name</code> of
      * <code>entity</code>: its key, names and, for a business, descriptions.
      */
    private static Element info(UDDIResponse response, Element parent, String name,
      Element entity, String keyName) {

        Element info = response.add(parent, name) ;
        info.setAttribute(keyName, entity.getAttribute(keyName)) ;
        Vector children = getChildren(entity, null) ;

        for (int i = 0; i < children.size(); i++) {

            String child = ((Element) children.get(i)).getLocalName() ;

            if (child.equals("name") || (child.equals("description") && name.equals("businessInfo")))
                response.add(info, (Node) children.get(i)) ;

        }

        return info ;

    }

}
