/*
 * JAXB binding for a single threat rule, with all five values read as XML attributes of the
 * PEPThreatRule element. Every value is a String taken verbatim, so settings like Action or
 * EnabledState are never mapped to enums or checked here. Rules are reached from MemPolicy through
 * a PEPThreatRuleList, either directly or inside a PEPExceptionElement.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="PEPThreatRule")
public class PEPThreatRule
{
    /**
     * The attribute names are fixed by the annotations, so renaming a Java field here does not
     * change the XML it reads or writes.
     */
    @XmlAttribute(name="Action")
    private String Action;

    /**
     * SignatureId stays text, so matching rules by id is a string comparison, and an id with
     * different spelling or padding will not match.
     */
    @XmlAttribute(name="SignatureId")
    private String SignatureId;

    @XmlAttribute(name="LogAction")
    private String LogAction;

    /**
     * EnabledState is left as raw attribute text; a rule element without this attribute yields
     * null here rather than a default state.
     */
    @XmlAttribute(name="EnabledState")
    private String EnabledState;

    @XmlAttribute(name="TechniqueName")
    private String TechniqueName;

    public String getAction ()
    {
        return Action;
    }

    public void setAction (String Action)
    {
        this.Action = Action;
    }

    public String getSignatureId ()
    {
        return SignatureId;
    }

    public void setSignatureId (String SignatureId)
    {
        this.SignatureId = SignatureId;
    }

    public String getLogAction ()
    {
        return LogAction;
    }

    public void setLogAction (String LogAction)
    {
        this.LogAction = LogAction;
    }

    public String getEnabledState ()
    {
        return EnabledState;
    }

    public void setEnabledState (String EnabledState)
    {
        this.EnabledState = EnabledState;
    }

    public String getTechniqueName ()
    {
        return TechniqueName;
    }

    public void setTechniqueName (String TechniqueName)
    {
        this.TechniqueName = TechniqueName;
    }

    @Override
    public String toString()
    {
        return "PEPThreatRule [Action = "+Action+", SignatureId = "+SignatureId+", LogAction = "+LogAction+", EnabledState = "+EnabledState+", NameSpace = , TechniqueName = "+TechniqueName+"]";
    }
}
