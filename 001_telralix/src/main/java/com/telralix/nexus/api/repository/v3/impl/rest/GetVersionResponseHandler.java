/*
 * Parses the version response from XML into an NxrmVersion through a Jackson XmlMapper built on
 * Woodstox factories, with external entities and DTD support turned off.
 */
package com.telralix.nexus.api.repository.v3.impl.rest;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.telralix.nexus.api.repository.v3.NxrmVersion;

import java.io.IOException;

import javax.xml.stream.XMLInputFactory;

import org.apache.http.StatusLine;

public class GetVersionResponseHandler
  extends NxrmResponseHandler<NxrmVersion>
{

  @Override
  protected NxrmVersion handle(final String responseBody, final StatusLine statusLine) throws IOException {
    try {
      WstxInputFactory inputFactory = new WstxInputFactory();
      // do not resolve external entities or DTDs from the response
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      // A fresh factory and mapper are built on every call, so the two settings above hold for
      // each parse.
      XmlMapper xmlMapper = new XmlMapper(inputFactory, new WstxOutputFactory());
      return xmlMapper.readValue(responseBody, NxrmVersion.class);
    }
    catch (Exception e) {
      // Any failure, including Jackson's own exceptions, leaves as an IOException wrapping the
      // cause, matching handle's declared checked exception.
      throw new IOException(e);
    }
  }
}
