package com.qualara.xml.work.spssb.schema;

/** A login for a Statistics server: user name and plain password. */
public class Credential
{
    private String username;
    private String password;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
