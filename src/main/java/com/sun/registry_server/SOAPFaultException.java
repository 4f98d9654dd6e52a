/*
 * Carries a UDDI error as a checked exception and turns it into a SOAP 1.1 fault message on
 * demand. The constructor only keeps the fault code, fault string, UDDI error number and detail
 * text. getSOAPFaultMessage builds a new message on every call. It nests dispositionReport, result
 * and errInfo in the fault detail, and writes the error number twice: as the errno attribute and
 * as the string Errno.getErrCode returns for it.
 */
package com.sun.registry_server;

import com.sun.registry_server.base.UDDIObject;
import com.sun.registry_server.common.UDDIConstants;
import com.sun.registry_server.response.Errno;

import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * A UDDI error, answered as a SOAP 1.1 Fault whose detail holds a UDDI
 * <code>dispositionReport</code>.
 **/

public class SOAPFaultException extends Exception {

    private String faultCode = null ;
    private String faultString = null ;
    private int errno ;
    private String detail = null ;

    public SOAPFaultException(String faultCode, String faultString,
      int errno, String detail) {

        // The fault string is also the exception message, so getMessage and stack traces show it.
        super(faultString) ;
        this.faultCode = faultCode ;
        this.faultString = faultString ;
        this.errno = errno ;
        this.detail = detail ;

    }

    public SOAPMessage getSOAPFaultMessage() {

        try {

            SOAPMessage message = MessageFactory.newInstance().createMessage() ;
            SOAPEnvelope envelope = message.getSOAPPart().getEnvelope() ;
            SOAPFault fault = message.getSOAPBody().addFault() ;
            // The fault code is qualified with the envelope's own prefix and namespace URI, so it
            // is read as a SOAP envelope code rather than a UDDI one.
            fault.setFaultCode(envelope.createName(faultCode,
              envelope.getElementName().getPrefix(), envelope.getElementName().getURI())) ;
            // A null fault string becomes empty text, because a fault string element is always
            // written.
            fault.setFaultString(faultString == null ? "" : faultString) ;

            Detail faultDetail = fault.addDetail() ;
            SOAPElement report = faultDetail.addChildElement(
              envelope.createName("dispositionReport", "", UDDIObject.UDDI_NAMESPACE)) ;
            report.addAttribute(envelope.createName("generic"), "2.0") ;
            report.addAttribute(envelope.createName("operator"), UDDIConstants.getUddiOperator()) ;
            SOAPElement result = report.addChildElement("result", "", UDDIObject.UDDI_NAMESPACE) ;
            // Errno 10210, for example, is written as the attribute errno="10210", and the same
            // number is passed to Errno.getErrCode for errCode.
            result.addAttribute(envelope.createName("errno"), String.valueOf(errno)) ;
            SOAPElement errInfo = result.addChildElement("errInfo", "", UDDIObject.UDDI_NAMESPACE) ;
            errInfo.addAttribute(envelope.createName("errCode"), Errno.getErrCode(errno)) ;
            // A null detail leaves errInfo with an empty text node rather than no text.
            errInfo.addTextNode(detail == null ? "" : detail) ;
            // Updates the message headers after the body edits, before the message is handed out.
            message.saveChanges() ;

            return message ;

        } catch (Exception exception) {

            // Any SAAJ failure becomes an unchecked exception carrying only the cause's toString,
            // so callers need not catch SOAPException.
            throw new IllegalStateException(exception.toString()) ;

        }

    }

}
