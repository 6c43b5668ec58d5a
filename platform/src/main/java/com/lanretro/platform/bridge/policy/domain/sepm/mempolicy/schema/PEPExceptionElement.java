/*
 * JAXB element for one PEPException entry, used by both CustomRuleList and PEPExceptionList. Its
 * only content is a nested PEPThreatRuleList, so the exception's rules are reached through that
 * list.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="PEPException")
public class PEPExceptionElement
{
    private PEPThreatRuleList PEPThreatRuleList;

    public PEPThreatRuleList getPEPThreatRuleList ()
    {
        return PEPThreatRuleList;
    }

    public void setPEPThreatRuleList (PEPThreatRuleList PEPThreatRuleList)
    {
        this.PEPThreatRuleList = PEPThreatRuleList;
    }

    @Override
    public String toString()
    {
        // Delegates to the nested list's toString, which prints every contained rule; a missing
        // list prints as null.
        return "PEPExceptionElement [ PEPThreatRuleList = "+PEPThreatRuleList+",]";
    }
}
