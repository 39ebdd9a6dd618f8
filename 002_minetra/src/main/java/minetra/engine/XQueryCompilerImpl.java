/*
 * Holds a session together with a security policy and an XML version, both settable, and builds a
 * PreparedQuery from a query string. The XML version starts as XML10. The policy stays null until
 * setSecurityPolicy is called.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

public final class XQueryCompilerImpl
    implements MinetraXQueryCompilerIf
{
    private final BaseSession session;

    private MinetraXQueryPolicyIf securityPolicy;

    private XMLVersion xmlVersion;

    public XQueryCompilerImpl(final BaseSession session)
    {
        this.xmlVersion = XMLVersion.XML10;
        this.session = session;
    }

    /**
     * Passes the policy and version held at call time, so later setter calls do not change the
     * arguments given to queries already prepared.
     */
    public MinetraPreparedQueryIf prepareQuery(final String query)
    {
        return new PreparedQuery(query, session, securityPolicy, xmlVersion);
    }

    public void setSecurityPolicy(final MinetraXQueryPolicyIf policy)
    {
        this.securityPolicy = policy;
    }

    public MinetraSessionIf getSession()
    {
        return session;
    }

    public XMLVersion getXMLVersion()
    {
        return xmlVersion;
    }

    public void setXMLVersion(final XMLVersion version)
    {
        this.xmlVersion = version;
    }
}
