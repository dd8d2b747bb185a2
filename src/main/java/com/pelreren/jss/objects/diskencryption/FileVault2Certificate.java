/*
 * Holds a FileVault 2 institutional recovery certificate as raw bytes plus a content type, where 0
 * means a PKCS12 keystore protected by keystorePassword and 1 means a DER X.509 certificate.
 * getContentObject parses the bytes once into a KeyStore or X509Certificate and caches the result.
 * getPublicCertificate and writeToResponse both build on that parsed object, the latter streaming
 * a PEM or .p12 download.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMWriter;

public class FileVault2Certificate extends CRUDObject
{
	protected static final Logger jamfLog = Logger.getLogger(FileVault2Certificate.class);

	/**
	 * -1 marks a certificate that has not been saved yet.
	 */
	private int id = -1;

	private String name = "";

	private byte[] contents = null;

	private String keystorePassword = "";

	/**
	 * 0 means PKCS12 and 1 means DER, matching the branches in getContentObject.
	 */
	private int contentType = 0;

	/**
	 * Holds the last successful parse. A null result is not cached, so a failed parse is retried
	 * on each call.
	 */
	private Object cachedObject = null;

	public FileVault2Certificate()
	{
		init();
	}

	@Override
	protected void init()
	{
		privilegeCreate = "Create Disk Encryption Institutional Configurations";
		privilegeRead = "Read Disk Encryption Institutional Configurations";
		privilegeUpdate = "Update Disk Encryption Institutional Configurations";
		privilegeDelete = "Delete Disk Encryption Institutional Configurations";

		humanReadableName = "Disk Encryption Institutional Configuration";
		humanReadableNamePlural = "Disk Encryption Institutional Configurations";
	}

	@Override
	public int getObjectID()
	{
		return 0;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public void setID(int id)
	{
		this.id = id;
	}

	public byte[] getContents()
	{
		// Returns a copy so callers cannot alter the stored bytes. This throws if no contents were
		// set.
		return (byte[]) contents.clone();
	}

	public void setContents(byte[] contents)
	{
		// Stores a copy of the array, so the argument must not be null.
		this.contents = (byte[]) contents.clone();
	}

	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword)
	{
		this.keystorePassword = keystorePassword;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	public Object getContentObject()
	{
		Object output = null;

		//check cache
		if (cachedObject != null)
		{
			return cachedObject;
		}

		//check if PKCS12
		if (getContentType() == 0 && contents != null && StringUtils.isNotBlank(keystorePassword))
		{
			try
			{
				KeyStore ks  = KeyStore.getInstance("PKCS12");
				ks.load(new ByteArrayInputStream(contents), keystorePassword.toCharArray());
				output = ks;
			}
			catch (Exception e)
			{
				output = null;
			}
		}
		//if its DER
		else if (getContentType() == 1 && contents != null)
		{
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(contents));
				output = cert;
			}
			catch (Exception e)
			{
				output = null;
			}
		}

		//save to cache
		cachedObject = output;
		return output;
	}

	public X509Certificate getPublicCertificate()
	{
		X509Certificate output = null;

		Object o = this.getContentObject();

		//if its PKCS12
		if (getContentType() == 0 && o != null)
		{
			try
			{
				// Scans the aliases in keystore order and returns the first one that holds a
				// certificate. A non-X.509 certificate fails the cast and gives null.
				KeyStore ks = (KeyStore) o;
				Enumeration<String> aliases = ks.aliases();

				while(aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

					if(cert != null)
					{
						output = cert;
						break;
					}
				}
			}
			catch (Exception e)
			{
				output = null;
			}
		}
		//if its DER
		else if (getContentType() == 1 && o != null)
		{
			try
			{
				output = (X509Certificate) o;
			}
			catch (Exception e)
			{
				output = null;
			}
		}

		return output;
	}

	public void writeToResponse(HttpServletResponse response) throws IOException
	{
		Object cert = this.getContentObject();
		if(cert != null && cert instanceof X509Certificate)
		{
			response.setContentType("application/x-pem-file");
			// make the browser download the pem
			String filename = "RecoveryKey.pem";
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

			PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(response.getOutputStream()));
			pemWriter.writeObject(cert);
			pemWriter.close();
		}
		else if(cert != null && cert instanceof KeyStore)
		{
			response.setContentType("application/x-pkcs12");
			// make the browser download the .p12
			String filename = "RecoveryKey.p12";
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

			OutputStream os = response.getOutputStream();
			// The stored bytes are sent unchanged, so the download opens with the same keystore
			// password.
			os.write(this.getContents());
			os.close();
		}
		else
		{
			// When nothing parses, only a log line is written and the response body stays empty.
			jamfLog.error("Certificate could not be found for FileVault 2 Cert instance " + getID());
		}
	}

	//
	// CRUD/UI METHODS BELOW
	//

	@Override
	public boolean create(Account user)
	{
		return false;
	}

	@Override
	public CRUDObject read(Account user)
	{
		return null;
	}

	@Override
	public boolean update(Account user)
	{
		return false;
	}

	@Override
	public boolean delete(Account user)
	{
		return false;
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		return null;
	}
}
