/*
 * Turns a UriDirector into an Apache HTTP request, signs it or sets plain JSON headers, and hands
 * it to an asynchronous request whose result goes back through the caller's Protocol. The request
 * object is built from the director's method, then its body is attached, then headers are added,
 * and only then is it executed, since signing reads the attached body.
 */
package com.prirovan.connector.sdk.web;

import com.prirovan.connector.sdk.model.PreconditionModel;
import com.prirovan.connector.sdk.util.Debug;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class ConductorNetwork extends Network<UriDirector>
{

  /**
   * Supplies the key and secret passed to NetworkSecurity when signing is enabled.
   */
  private PreconditionModel conductorModel;

  public ConductorNetwork(PreconditionModel conductorModel)
  {
    this.conductorModel = conductorModel;
  }

  @Override
  public void perform(UriDirector director, final Protocol protocol)
  {
    HttpRequestBase httpRequestBase = null;

    // Picks the request class from the director's method; each of the five Method values has its
    // own case.
    switch (director.getMethod())
    {
      case GET:
        httpRequestBase = new HttpGet(director.getUrl());
        break;
      case POST:
        httpRequestBase = new HttpPost(director.getUrl());
        break;
      case PATCH:
        httpRequestBase = new HttpPatch(director.getUrl());
        break;
      case PUT:
        httpRequestBase = new HttpPut(director.getUrl());
        break;
      case DELETE:
        httpRequestBase = new HttpDelete(director.getUrl());
        break;
    }

    try
    {
      // serializeParams gives the object params when non-empty, else the array params when
      // non-empty, else an empty string, so a request with no params gets no body.
      if (!director.serializeParams().isEmpty())
      {
        final StringEntity entity = new StringEntity(director.serializeParams(), "UTF-8");
        entity.setContentType("application/json");

        // Only POST, PATCH and PUT take the entity; for GET and DELETE it is built and logged but
        // never attached.
        switch (director.getMethod())
        {
          case POST:
            ((HttpPost) httpRequestBase).setEntity(entity);
            Debug.debug("Security entityLength: " + ((HttpPost) httpRequestBase).getEntity().getContentLength());
            break;
          case PATCH:
            ((HttpPatch) httpRequestBase).setEntity(entity);
            Debug.debug("Security entityLength: " + ((HttpPatch) httpRequestBase).getEntity().getContentLength());
            break;
          case PUT:
            ((HttpPut) httpRequestBase).setEntity(entity);
            Debug.debug("Security entityLength: " + ((HttpPut) httpRequestBase).getEntity().getContentLength());
            break;
        }
        Debug.debug("Security params: " + director.serializeParams() + ", length: " + director.serializeParams().length());
      }
    }
    catch (UnsupportedCharsetException e)
    {
      Debug.error("Cannot parse string entity.", e);
    }

    // Runs after the body is attached because generateHeader hashes the entity into a content-md5
    // header and into the signature.
    if (getNetworkSecurity().isEnabled())
    {
      getNetworkSecurity().generateHeader(httpRequestBase, conductorModel.getKey(), conductorModel.getSecret());
      Debug.debug("Security ON");
    }
    else
    {
      httpRequestBase.setHeader("accept", "application/json");
      httpRequestBase.setHeader("content-type", "application/json");
      Debug.debug("Security OFF");
    }

    // The typed slot of the collector stays unset; the URL is stored so the callback can see where
    // the request went.
    final Collector collector = new TypeCollector<Object>(httpRequestBase);
    collector.setUrl(director.getUrl());

    final Request httpRequest = requestFactory(RequestType.ASYNC);
    httpRequest.perform(collector, new Request.Callback()
    {
      @Override
      public final void finished(final Collector collector)
      {
        // Runs from onPostExecute of HttpAsyncRequest; with a null protocol the result is dropped.
        if (protocol != null)
        {
          protocol.responseNetwork(collector);
        }
      }
    });
  }
}
