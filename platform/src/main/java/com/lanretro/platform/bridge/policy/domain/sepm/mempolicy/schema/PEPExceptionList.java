/*
 * Container for a list of PEPExceptionElement entries, with the same shape as CustomRuleList but
 * bound under the PEPExceptionList element name. The two containers are told apart only by where
 * they sit inside MemPolicy.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="PEPExceptionList")
public class PEPExceptionList
{
    private List<PEPExceptionElement> PEPException;

    public List<PEPExceptionElement> getPEPException ()
    {
        return PEPException;
    }

    public void setPEPException (List<PEPExceptionElement> PEPException)
    {
        this.PEPException = PEPException;
    }

    @Override
    public String toString()
    {
        // Prints through List.toString, so each element's rules appear nested in the output.
        return "PEPExceptionList [PEPException = "+PEPException+",]";
    }
}
