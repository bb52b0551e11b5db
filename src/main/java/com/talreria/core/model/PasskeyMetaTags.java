/*
 * Holds a passkey string and a meta tags string. The constructor reads them from a map under the
 * public PASSKEY and META_TAGS keys. serialize and deserialize write and read them as two UTF
 * strings, passkey first.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class PasskeyMetaTags implements Serializable{

	private static final long serialVersionUID = -2458126814977113363L;

	public static final String PASSKEY = "Passkey";
	public static final String META_TAGS = "MetaTags";

	private String passkey;
	private String metaTags;
	
	public PasskeyMetaTags() {}
	
	public PasskeyMetaTags(Map<String, ?> data){
		passkey = Utils.getDefault((String) data.get(PASSKEY));
		metaTags = Utils.getDefault((String) data.get(META_TAGS));
	}

	public String getPasskey() {
		return passkey;
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}

	public String getMetaTags() {
		return metaTags;
	}

	public void setMetaTags(String metaTags) {
		this.metaTags = metaTags;
	}
	
	/**
	 * Both fields must be non-null, since writeUTF rejects null, even though the setters accept
	 * it. A value whose encoding exceeds 65535 bytes throws UTFDataFormatException.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException{
		oos.writeUTF(passkey);
		oos.writeUTF(metaTags);
	}
	
	/**
	 * Reads in the same order serialize wrote. The no-argument constructor exists so this method
	 * can fill the fields directly.
	 */
	public static PasskeyMetaTags deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		PasskeyMetaTags res = new PasskeyMetaTags();
		res.passkey = ois.readUTF();
		res.metaTags = ois.readUTF();
		return res;
	}
}
