/*
 * JAXB element wrapping the list of PEPThreatRule entries. It is shared by MemPolicy and
 * PEPExceptionElement, so one rule shape serves both the policy's own rules and each exception's
 * rules.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="PEPThreatRuleList")
public class PEPThreatRuleList
{
    /**
     * The list field has no annotation, so its XML mapping comes from JAXB's default handling of
     * the public accessor pair.
     */
    private List<PEPThreatRule> PEPThreatRule;

    public List<PEPThreatRule> getPEPThreatRule ()
    {
        return PEPThreatRule;
    }

    public void setPEPThreatRule (List<PEPThreatRule> PEPThreatRule)
    {
        this.PEPThreatRule = PEPThreatRule;
    }

    @Override
    public String toString()
    {
        return "PEPThreatRuleList [ PEPThreatRule = "+PEPThreatRule+",]";
    }
}
