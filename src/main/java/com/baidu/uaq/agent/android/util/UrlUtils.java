/*
 * Static helpers that log long strings in chunks through the shared agent logger and work on URLs:
 * resolving the host to an IP address, cutting a URL down to scheme, host, port and path,
 * re-rendering it through java.net.URL, and reading one query parameter with Android's Uri. The
 * URL helpers return null for null or unparseable input, except resolveHostAddress, which returns
 * an exception's name. One Random instance is shared by all callers.
 */
package com.baidu.uaq.agent.android.util;

import android.net.Uri;

import com.baidu.uaq.agent.android.logging.AgentLog;
import com.baidu.uaq.agent.android.logging.AgentLogManager;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

public class UrlUtils
{
	private static final Random random = new Random();
	private static final AgentLog logger = AgentLogManager.getInstance();

	// logs the string in chunks of 2000 characters, at most 100 chunks
	public static void logLongString(String paramString)
	{
		int i = paramString.length();
		int j = 2000;
		int k = 0;
		int m = 0;
		int n = 100;
		while (m < n)
		{
			// k is the start and j the end of the current chunk: 4500 characters log 0–2000,
			// 2000–4000, then 4000–4500. Text past 200000 is never logged, and an empty string
			// logs one empty entry.
			if (i <= j)
			{
				String str = paramString.substring(k, i);
				logger.log(str);
				break;
			}
			logger.log(paramString.substring(k, j));
			m++;
			k = j;
			j += 2000;
		}
	}

	public static String resolveHostAddress(String paramString)
	{
		String result = null;
		if (paramString != null)
		{
			try
			{
				URL localURL = new URL(paramString);
				String str2 = localURL.getHost();
				String str3 = str2;
				// A URL without a host, such as a file URL, leaves the result null.
				if ((str3 != null) && (!(str3.equals(""))))
					result = InetAddress.getByName(str3).getHostAddress();
			}
			catch (MalformedURLException localMalformedURLException)
			{
				// Failures come back as the exception's name in place of an address, so callers
				// must compare against these strings.
				result = "MalformedURLException";
			}
			catch (UnknownHostException localUnknownHostException)
			{
				result = "UnknownHostException";
			}
		}
		return result;
	}

	public static String getUrlWithoutQuery(String paramString)
	{
		String result = null;
		if (paramString != null)
		{
			URL localURL;
			try
			{
				localURL = new URL(paramString);
			}
			catch (MalformedURLException localMalformedURLException)
			{
				return result;
			}
			StringBuffer localStringBuffer = new StringBuffer();
			localStringBuffer.append(localURL.getProtocol());
			localStringBuffer.append("://");
			localStringBuffer.append(localURL.getHost());
			if (localURL.getPort() != -1)
			{
				localStringBuffer.append(":");
				localStringBuffer.append(localURL.getPort());
			}
			localStringBuffer.append(localURL.getPath());
			result = localStringBuffer.toString();
		}
		return result;
	}

	public static String normalizeUrl(String paramString)
	{
		String result = null;
		if (paramString != null)
		{
			URL localURL;
			try
			{
				localURL = new URL(paramString);
			}
			catch (MalformedURLException localMalformedURLException)
			{
				return result;
			}
			// The result is URL's own rendering of the parsed parts, so the method mostly filters
			// out strings URL cannot parse.
			result = localURL.toString();
		}
		return result;
	}

	public static String getQueryParameter(String paramString1, String paramString2)
	{
		String str1 = null;
		if ((paramString1 != null) && (paramString2 != null))
		{
			Uri localUri = Uri.parse(paramString1);
			if (localUri != null)
			{
				try
				{
					// An opaque URI such as mailto: makes getQueryParameter throw
					// UnsupportedOperationException; that case and a missing key both give null.
					String str2 = localUri.getQueryParameter(paramString2);
					str1 = str2;
				}
				catch (NullPointerException localNullPointerException)
				{
				}
				catch (UnsupportedOperationException localUnsupportedOperationException)
				{
				}
			}
		}
		return str1;
	}

	public static Random getRandom()
	{
		return random;
	}
}
