/*
 * Immutable pair made of an expression's result and whether that result was relevant. It is
 * written to and read from XML as an evaluation element: the relevant attribute holds the flag,
 * the element body holds the value, and the value is encoded with the time zone passed in.
 */
package com.oracle.determinations.engine.analytics;

import com.oracle.determinations.engine.util.ValueSerialization;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class MarkerEvaluation {

  private final Object m_Result;
  private final boolean m_IsRelevant;

  MarkerEvaluation(Object result, boolean isRelevant) {
    m_Result = result;
    m_IsRelevant = isRelevant;
  }

  public Object getResult() {
    return m_Result;
  }

  public boolean isRelevant() {
    return m_IsRelevant;
  }

  void write(XMLStreamWriter writer, TimeZone rbTimeZone) throws XMLStreamException {
    writer.writeStartElement("evaluation");
    writer.writeAttribute("relevant", m_IsRelevant ? "true" : "false");
    ValueSerialization.writeValueXml(writer, m_Result, rbTimeZone);
    writer.writeEndElement();
  }

  static MarkerEvaluation read(XMLWalker parser, TimeZone rbTimeZone) throws XMLStreamException {
    parser.enterRequiredElement("evaluation");
    // Only the exact text "true" counts as relevant, and any other attribute text reads as false.
    boolean isRelevant = parser.getAttribute("relevant").equals("true");
    // The value is read after the attribute and before leaveElement closes the element, which
    // mirrors the order used by write.
    Object val = ValueSerialization.readValueXml(parser, rbTimeZone);
    parser.leaveElement();
    return new MarkerEvaluation(val, isRelevant);
  }
}
