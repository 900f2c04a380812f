/*
 * Builds a git branch name from an optional prefix, the display-name parts of a component and a
 * target version. Each piece is cleaned separately by sanitize, the named pieces are joined with
 * "/", then "-to-" and the cleaned version are appended, and the whole string is cut to
 * maxTotalLength.
 */
package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.component.ComponentDisplayName;
import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Generates a git branch name given the component, and the recommended version being taken.
 */
public class VersionRemediationTitleGenerator
{
  private static final String DELIM = "/";

  private static final String REMEDIATION_DELIM = "-to-";

  /**
   * Sequences deleted from every piece; replaceEach pairs this array by index with REPLACEMENTS.
   */
  static final String[] BANNED = {
      "?",
      "*",
      "\\",
      "~",
      "^",
      ":",
      "@{",
      "[",
      "..",
      "//",
      ".lock",
      "./"
  };

  /**
   * Same length as BANNED so replaceEach accepts the pair; the static block fills it with empty
   * strings, so each match is simply removed.
   */
  private static final String[] REPLACEMENTS = new String[BANNED.length];

  static { Arrays.fill(REPLACEMENTS, ""); }

  private final int maxPartLength;

  private final int maxTotalLength;

  public VersionRemediationTitleGenerator() {
    // Defaults: 50 characters per piece, 243 for the whole name.
    this(50, 243);
  }

  public VersionRemediationTitleGenerator(final int maxPartLength, final int maxTotalLength) {
    this.maxPartLength = maxPartLength;
    this.maxTotalLength = maxTotalLength;
  }

  /**
   * Given a prefix, component identifier, and remediation version, generates a git compatible branch name.
   */
  public String generateBranchNameForVersionRemediation(
      final String prefix,
      final ComponentIdentifier from,
      final String version)
  {
    // A null identifier or a null or empty version fails here before any work; an empty prefix is
    // just left out.
    Validate.notNull(from, "ComponentIdentifier is required");
    from.validate();
    Validate.notEmpty(version, "Version is required");

    final List<String> namedParts = new ArrayList<>();

    if (!StringUtils.isEmpty(prefix)) {
      namedParts.add(sanitize(prefix));
    }

    ComponentDisplayName componentDisplayName = ComponentDisplayNameUtil.fromIdentifier(from);

    // Parts whose field is null are skipped; the rest keep their display order.
    namedParts.addAll(componentDisplayName.parts.stream()
        .filter(p -> p.field != null)
        .map(p -> sanitize(p.value))
        .collect(Collectors.toList())
    );

    StringBuilder builder = new StringBuilder();
    builder.append(StringUtils.join(namedParts, DELIM))
        .append(REMEDIATION_DELIM)
        .append(sanitize(version));
    // A longer result is cut and ends in "_"; with a limit of 10, "abcdefghijkl" becomes
    // "abcdefghi_".
    return StringUtils.abbreviate(builder.toString(), "_", maxTotalLength);
  }

  public int getMaxTotalLength() {
    return maxTotalLength;
  }

  private String sanitize(final String source) {
    // Steps run in order: control characters out, banned sequences out, one leading and one
    // trailing "/" removed, whitespace trimmed, then dot-separated names shortened toward
    // maxPartLength by abbreviating leading segments; "/abc/" becomes "abc".
    return ClassUtils.getAbbreviatedName(
        StringUtils.trim(
            StringUtils.removeEnd(StringUtils.removeStart(StringUtils.replaceEach(removeControlCharacters(source), BANNED, REPLACEMENTS),
                DELIM), DELIM)),
        maxPartLength);
  }


  /**
   * Keeps code points from space upward except DEL, so tabs and newlines vanish while non-ASCII
   * characters pass through.
   */
  private String removeControlCharacters(final String source) {
    return source.codePoints()
        // filter non-printable ASCII characters
        .filter(c -> c >= 0x20 && c != 0x7f)
        .collect(
            StringBuilder::new,
            StringBuilder::appendCodePoint,
            StringBuilder::append)
        .toString();
  }
}
