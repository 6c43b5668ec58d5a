package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The SourceInfo child element of a MemPolicy document. Nothing reads its content, so it holds
 * none.
 */
@XmlRootElement(name = "SourceInfo")
public class SourceInfo {
}
