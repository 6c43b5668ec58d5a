/*
 * Holds one process file's details as read from or written to JSON: its sha2 text, name, company,
 * size and directory. Equality and hashing cover all five values, so two objects with the same
 * sha2 but a different directory are not equal. Every field is nullable, null ones are omitted on
 * writing, and unknown keys are skipped on reading.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a Bridge entity for SEDR process file
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessFile {

  @JsonProperty("sha2")
  private String sha2;
  @JsonProperty("name")
  private String name;
  @JsonProperty("company")
  private String company;
  /**
   * A boxed Integer, so an absent size stays null rather than 0, and null and 0 count as different
   * in equals.
   */
  @JsonProperty("size")
  private Integer size;
  @JsonProperty("directory")
  private String directory;

  public ProcessFile() {
  }

  /**
   * @return sha2
   */
  public String getSha2() {
    return sha2;
  }

  /**
   * @param sha2 String
   */
  public void setSha2(String sha2) {
    this.sha2 = sha2;
  }

  /**
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name String
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return company
   */
  public String getCompany() {
    return company;
  }

  /**
   * @param company String
   */
  public void setCompany(String company) {
    this.company = company;
  }

  /**
   * @return size
   */
  public Integer getSize() {
    return size;
  }

  /**
   * @param size Integer
   */
  public void setSize(Integer size) {
    this.size = size;
  }

  /**
   * @return directory
   */
  public String getDirectory() {
    return directory;
  }

  /**
   * @param directory String
   */
  public void setDirectory(String directory) {
    this.directory = directory;
  }

  @Override
  public int hashCode() {
    // Uses the same five values, in the same order, as equals, so equal objects get equal hash
    // codes. The seeds are odd, as HashCodeBuilder requires.
    return new HashCodeBuilder(19, 29).append(getSha2()).append(getName()).append(getCompany())
        .append(getSize()).append(getDirectory()).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // A null argument or an object of any other type yields false.
    if (obj instanceof ProcessFile) {
      ProcessFile processFile = (ProcessFile) obj;
      return new EqualsBuilder().append(sha2, processFile.getSha2())
          .append(name, processFile.getName()).append(company, processFile.getCompany())
          .append(size, processFile.getSize()).append(directory, processFile.getDirectory())
          .isEquals();
    }
    return false;
  }

  @Override
  public String toString() {
    return "ProcessFile [sha2=" + getSha2() + ", name=" + getName() + ", company=" + getCompany()
        + ", size=" + getSize() + ", directory=" + getDirectory() + "]";
  }
}
