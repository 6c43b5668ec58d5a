/*
 * JAXB-bound root of a memory policy XML document. Scalar settings are read as String attributes
 * of the MemPolicy element, while SourceInfo, CustomRuleList and the two PEP lists are nested
 * child objects. CustomRuleList and PEPExceptionList both hold PEPExceptionElement entries, and
 * each of those wraps a PEPThreatRuleList of PEPThreatRule objects. One tree can therefore be
 * walked from this root down to individual rules. Nothing is parsed or checked, so callers get the
 * attribute text exactly as unmarshalled.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MemPolicy")
public class MemPolicy{

    /**
     * Several fields share the name of their type, such as SourceInfo. Inside this class a bare
     * capitalized name used as a value refers to the field, and the same name in a declaration
     * position refers to the type.
     */
    @XmlElement(name="SourceInfo")
    private SourceInfo SourceInfo;

    /**
     * Every flag-like attribute, such as Enable, Locked or DisableDefaultRules, is kept as a
     * String. Callers comparing it must handle letter case and a null for an attribute that is
     * absent from the XML.
     */
    @XmlAttribute(name="Description")
    private String Description;
    
    /**
     * The element name is given explicitly so the XML tag stays CustomRuleList whatever the Java
     * property name becomes.
     */
    @XmlElement(name="CustomRuleList")
    private CustomRuleList CustomRuleList;
    
    @XmlAttribute(name="Creator")
    private String Creator;
    
    /**
     * Unlike its neighbours, this field has no binding annotation of its own.
     */
    private PEPThreatRuleList PEPThreatRuleList;
    
    @XmlAttribute(name="JavaSecurityManagerProtectionEnable")
    private String JavaSecurityManagerProtectionEnable;
    
    @XmlAttribute(name="Name")
    private String Name;
    
    @XmlAttribute(name="EnableAdvanced")
    private String EnableAdvanced;
    
    @XmlAttribute(name="Enable")
    private String Enable;
    
    @XmlAttribute(name="RefId")
    private String RefId;
    
    /**
     * PEPExceptionList likewise has no field annotation, while the other child object fields do.
     */
    private PEPExceptionList PEPExceptionList;
    
    @XmlAttribute(name="Id")
    private String Id;
    
    @XmlAttribute(name="DisableDefaultRules")
    private String DisableDefaultRules;
    
    @XmlAttribute(name="Locked")
    private String Locked;

    @XmlAttribute(name="GlobalAuditModeOverride")
    private String GlobalAuditModeOverride;

    @XmlAttribute(name="EnableBasicProtection")
    private String EnableBasicProtection;

    public String getEnableBasicProtection() {
        return EnableBasicProtection;
    }

    /**
     * Here the parameter name starts lowercase, so the bare assignment targets the field. The
     * setters below reuse the capitalized field name as the parameter and need this. to reach the
     * field.
     */
    public void setEnableBasicProtection(String enableBasicProtection) {
        EnableBasicProtection = enableBasicProtection;
    }

    public String getGlobalAuditModeOverride() {
        return GlobalAuditModeOverride;
    }

    /**
     * Same lowercase-parameter pattern as the setter above.
     */
    public void setGlobalAuditModeOverride(String globalAuditModeOverride) {
        GlobalAuditModeOverride = globalAuditModeOverride;
    }

    public SourceInfo getSourceInfo ()
    {
        return SourceInfo;
    }

    public void setSourceInfo (SourceInfo SourceInfo)
    {
        this.SourceInfo = SourceInfo;
    }

    public String getDescription ()
    {
        return Description;
    }

    public void setDescription (String Description)
    {
        this.Description = Description;
    }

    public CustomRuleList getCustomRuleList ()
    {
        return CustomRuleList;
    }

    public void setCustomRuleList (CustomRuleList CustomRuleList)
    {
        this.CustomRuleList = CustomRuleList;
    }

    public String getCreator ()
    {
        return Creator;
    }

    public void setCreator (String Creator)
    {
        this.Creator = Creator;
    }

    public PEPThreatRuleList getPEPThreatRuleList ()
    {
        return PEPThreatRuleList;
    }

    public void setPEPThreatRuleList (PEPThreatRuleList PEPThreatRuleList)
    {
        this.PEPThreatRuleList = PEPThreatRuleList;
    }

    public String getJavaSecurityManagerProtectionEnable ()
    {
        return JavaSecurityManagerProtectionEnable;
    }

    public void setJavaSecurityManagerProtectionEnable (String JavaSecurityManagerProtectionEnable)
    {
        this.JavaSecurityManagerProtectionEnable = JavaSecurityManagerProtectionEnable;
    }

    public String getName ()
    {
        return Name;
    }

    public void setName (String Name)
    {
        this.Name = Name;
    }

    public String getEnableAdvanced ()
    {
        return EnableAdvanced;
    }

    public void setEnableAdvanced (String EnableAdvanced)
    {
        this.EnableAdvanced = EnableAdvanced;
    }

    public String getEnable ()
    {
        return Enable;
    }

    public void setEnable (String Enable)
    {
        this.Enable = Enable;
    }

    public String getRefId ()
    {
        return RefId;
    }

    public void setRefId (String RefId)
    {
        this.RefId = RefId;
    }

    public PEPExceptionList getPEPExceptionList ()
    {
        return PEPExceptionList;
    }

    public void setPEPExceptionList (PEPExceptionList PEPExceptionList)
    {
        this.PEPExceptionList = PEPExceptionList;
    }

    public String getId ()
    {
        return Id;
    }

    public void setId (String Id)
    {
        this.Id = Id;
    }

    public String getDisableDefaultRules ()
    {
        return DisableDefaultRules;
    }

    public void setDisableDefaultRules (String DisableDefaultRules)
    {
        this.DisableDefaultRules = DisableDefaultRules;
    }

    public String getLocked ()
    {
        return Locked;
    }

    public void setLocked (String Locked)
    {
        this.Locked = Locked;
    }

    /**
     * Builds one line by concatenating each nested object's own toString, so the whole tree
     * prints, and a null child appears as the text null.
     */
    @Override
    public String toString()
    {
        return "MemPolicy [SourceInfo = "+SourceInfo+", Description = "+Description+", CustomRuleList = "+CustomRuleList+", Creator = "+Creator+", PEPThreatRuleList = "+PEPThreatRuleList+", JavaSecurityManagerProtectionEnable = "+JavaSecurityManagerProtectionEnable+", Name = "+Name+", EnableAdvanced = "+EnableAdvanced+", Enable = "+Enable+", RefId = "+RefId+", PEPExceptionList = "+PEPExceptionList+", Id = "+Id+", DisableDefaultRules = "+DisableDefaultRules+", Locked = "+Locked+"]";
    }
}
