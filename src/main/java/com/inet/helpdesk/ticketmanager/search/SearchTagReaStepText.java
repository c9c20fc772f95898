/*
 * Indexes a ticket's rea step texts as searchable text. The tokenizer turns a single step text, or
 * a collection of them, into word tokens, converting HTML content to plain text first. The phrase
 * check applies the same plain-text conversion to each step text of a collection before matching.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A search tag for ReaSteptext values to allow their separate indexing and searching.
 */
public class SearchTagReaStepText extends SearchTag {

  public static final String KEY = "reasteptext";

  public SearchTagReaStepText() {
    super(KEY, createTokenizer(), 100, "reasteptext", true);
  }

  @Nonnull
  private static SearchTokenizer createTokenizer() {
    // For types 1 and 2 the value goes unchanged to the default text tokenizer; any other type
    // gets the step-text handling below.
    return (value, type) -> {
      switch (type) {
        // Pass these tokenizer types on to the TextSearchTokenizer
        case 1:
        case 2:
          return TextSearchTokenizer.DEFAULT.tokens(value, type);
        default:
          if (value == null) {
            return Collections.emptySet();
          }
          // A single step text is tokenized directly; anything else is treated as a collection of
          // step texts, whose tokens are merged into one set so duplicates across texts collapse.
          if (value.getClass() == ReaStepTextVO.class) {
            String plainText = getPlainTextFrom((ReaStepTextVO)value);
            return TextSearchTokenizer.DEFAULT.tokens(plainText, type);
          }
          Set<String> tokens = new HashSet<>();
          Collection<ReaStepTextVO> reaStepTexts = ((Collection<ReaStepTextVO>)value);
          for (ReaStepTextVO stepText : reaStepTexts) {
            String plainText = getPlainTextFrom(stepText);
            tokens.addAll(TextSearchTokenizer.DEFAULT.tokens(plainText, type));
          }
          return tokens;
      }
    };
  }

  /**
   * Step texts flagged as HTML are converted to text so markup does not become tokens or phrase
   * matches; others are returned as stored.
   */
  private static String getPlainTextFrom(ReaStepTextVO stepText) {
    if (stepText.hasHtmlContent()) {
      return HtmlConverter.html2text(stepText.getText());
    }
    return stepText.getText();
  }

  @Override
  public String getDisplayName() {
    return Tickets.getFieldDisplayName("reasteptext");
  }

  @Override
  public boolean isPhraseContainsIn(String normalizePhrase, Object val) {
    // Returns true as soon as one step text contains the phrase; an empty collection gives false.
    for (ReaStepTextVO stepText : ((Collection<ReaStepTextVO>)val)) {
      String plainText = getPlainTextFrom(stepText);
      if (super.isPhraseContainsIn(normalizePhrase, plainText)) {
        return true;
      }
    }
    return false;
  }
}
