/*
 * Holds one certificate's Base64 payload with its type, password, thumbprint, name, identifiers
 * and owning app, and moves it between processes as a Parcelable. writeToParcel packs nine
 * strings, including the numeric id as text, followed by an int for the installable flag. The
 * Parcel constructor reads them back in that same order, so the two must change together.
 * enableTima lives only in memory: neither the parcel path nor the copy constructor carries it, so
 * it comes back false. Text fields start as empty strings and id as -1 whenever a constructor does
 * not supply them.
 */
package com.lanrilor.bizlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class CertificateDefinition implements Parcelable
{
    private int id;
    private String uuid;
    private String password;
    private String thumbprint;
    private String dataString;
    private String type;
    private String name;
    private String appId;
    private String credentialPwd;
    private boolean enableTima;    //Non persisted field
    /**
     * Defaults to true in every constructor that does not receive a value, and it is the one field
     * parceled as a separate int rather than inside the string array.
     */
    private boolean certificateInstallable;

    protected CertificateDefinition()
    {
        id = -1;
        uuid = "";
        password = "";
        thumbprint = "";
        dataString = "";
        type = "";
        name = "";
        appId = "";
        credentialPwd = "";
        enableTima = false;
        certificateInstallable = true;
    }

    public CertificateDefinition(Parcel p)
    {
        id = -1;
        uuid = "";
        password = "";
        thumbprint = "";
        dataString = "";
        type = "";
        name = "";
        appId = "";
        credentialPwd = "";
        enableTima = false;
        certificateInstallable = true;
        // The array length must be nine to match the nine strings writeToParcel writes, because
        // Parcel.readStringArray rejects an array of a different length.
        String[] sa = new String[9];
        p.readStringArray(sa);
        thumbprint = sa[0];
        dataString = sa[1];
        type = sa[2];
        password = sa[3];
        name = sa[4];
        uuid = sa[5];
        credentialPwd = sa[6];
        appId = sa[7];
        // The id travels as decimal text, e.g. -1 is written as "-1" and parsed back to -1; a
        // non-numeric entry would make parseInt throw NumberFormatException.
        id = Integer.parseInt(sa[8]);
        // Any nonzero int reads as true, which matches the 1 or 0 written by writeToParcel.
        certificateInstallable = p.readInt() != 0;
    }

    public CertificateDefinition(CertificateDefinition cd)
    {
        id = -1;
        uuid = "";
        password = "";
        thumbprint = "";
        dataString = "";
        type = "";
        name = "";
        appId = "";
        credentialPwd = "";
        enableTima = false;
        certificateInstallable = true;
        // A null source leaves the defaults set above, giving the same state as the protected
        // no-argument constructor.
        if(cd == null)
            return;
        id = cd.getId();
        uuid = cd.getUuid();
        password = cd.getPassword();
        thumbprint = cd.getThumbprint();
        dataString = cd.getCertificateString();
        type = cd.getType();
        name = cd.getName();
        appId = cd.getAppPackage();
        credentialPwd = cd.getCredentialPwd();
        // enableTima is not copied, so the copy always has it false.
        certificateInstallable = cd.isCertificateInstallable();
    }

    public CertificateDefinition(String dataString, String password)
    {
        id = -1;
        uuid = "";
        thumbprint = "";
        name = "";
        appId = "";
        credentialPwd = "";
        enableTima = false;
        certificateInstallable = true;
        // Certificates built from raw data and a password are typed as PKCS12 bundles, and the
        // identifying fields stay empty with id at -1.
        type = "PKCS12";
        this.dataString = dataString;
        this.password = password;
    }

    /**
     * Every stored field is taken as given, so a null passed in stays null rather than becoming an
     * empty string.
     */
    public CertificateDefinition(String thumbprint, String dataString, String type, String password, String name, String uuid, String credentialPwd, String appId, int id, boolean certificateInstallable)
    {
        enableTima = false;
        this.thumbprint = thumbprint;
        this.dataString = dataString;
        this.type = type;
        this.password = password;
        this.name = name;
        this.uuid = uuid;
        this.credentialPwd = credentialPwd;
        this.appId = appId;
        this.id = id;
        this.certificateInstallable = certificateInstallable;
    }

    public String getUuid()
    {
        return uuid;
    }

    public int getId()
    {
        return id;
    }

    public byte[] getCertificateData()
    {
        // Decodes the stored Base64 text on each call, and malformed text makes Base64.decode
        // throw IllegalArgumentException.
        return Base64.decode(dataString, Base64.DEFAULT);
    }

    public String getCertificateString()
    {
        return dataString;
    }

    public String getPassword()
    {
        return password;
    }

    public String getThumbprint()
    {
        return thumbprint;
    }

    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getAppPackage()
    {
        return appId;
    }

    public String getCredentialPwd()
    {
        return credentialPwd;
    }

    public void setCredentialPwd(String credentialPwd)
    {
        this.credentialPwd = credentialPwd;
    }

    public boolean getEnableTima()
    {
        return enableTima;
    }

    public boolean isCertificateInstallable() {
        return certificateInstallable;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setThumbprint(String thumbprint)
    {
        this.thumbprint = thumbprint;
    }

    public void setDataString(String dataString)
    {
        this.dataString = dataString;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public void setEnableTima(boolean enableTima)
    {
        this.enableTima = enableTima;
    }

    public void setCertificateInstallable(boolean certificateInstallable) {
        this.certificateInstallable = certificateInstallable;
    }

    public static final Parcelable.Creator<CertificateDefinition> CREATOR = new Parcelable.Creator<CertificateDefinition>() {
        public CertificateDefinition createFromParcel(Parcel p)
        {
            return new CertificateDefinition(p);
        }
        
        public CertificateDefinition[] newArray(int size)
        {
            return new CertificateDefinition[size];
        }
        
    };
    
    public int describeContents()
    {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flag)
    {
        // This order is the contract the Parcel constructor reads back, running from index 0, the
        // thumbprint, to index 8, the id as text.
        String[] sa = 
        {
            thumbprint, dataString, type, password, name, uuid, credentialPwd, 
            appId, Integer.toString(id)
        };
        dest.writeStringArray(sa);
        dest.writeInt(certificateInstallable ? 1 : 0);
    }
}
