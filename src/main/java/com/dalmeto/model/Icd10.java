/*
 * Wraps one code string, comparing and hashing instances by that string alone, and offers a fixed
 * format check plus a lazily built pattern derived from the code itself.
 */
package com.dalmeto.model;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Class represents a ICD-10 Diagnosis
 */
public class Icd10 implements Serializable {
    /**
     * An uppercase letter, two digits, an optional dot and up to two more digits: E11.9 and E119
     * pass, e11 and E1 fail.
     */
    private static final Pattern VALLIDATION_PATTERN = Pattern.compile("[A-Z][0-9][0-9][\\.]?[0-9]?[0-9]?");
    /**
     * Transient, so after deserialisation it is null and rebuilt on the next getMatchPattern call.
     */
    private transient Pattern matchPattern;
    private String identifier;

    public Icd10(@Nonnull String identifier) {
        this.identifier = identifier;
    }

    public @Nonnull String getIdentifier(){
        return identifier;
    }



    @Override
    public boolean equals(@Nullable Object o) {
        if(o == null){
            return false;
        }
        // instanceof lets a subclass instance equal an Icd10 with the same identifier.
        if(!(o instanceof Icd10) ) {
            return false;
        }

        Icd10 item = (Icd10) o;

        return this.identifier.equals(item.getIdentifier());
    }

    @Override
    public int hashCode(){
        return identifier.hashCode();
    }

    private @Nonnull Pattern getMatchPattern(){
        if (matchPattern == null) {
            initMatcher();
        }
        return matchPattern;
    }

    public boolean validate(){
        return validate(identifier);
    }

    /**
     * this method can be used to pre validate icd10 in user input
     */
    public static boolean validate(@Nullable String value){
        return value !=null && VALLIDATION_PATTERN.matcher(value).matches();
    }

    private void initMatcher() {
        if (identifier != null) {
            if (identifier.contains(".")) {
            	// With a dot, one more digit or a dash may follow.
            	matchPattern = Pattern.compile(this.identifier + "[0-9-]?");
            } else {
            	// Without a dot, E11 yields a pattern that E11, E119 and E11.91 all match as whole
            	// strings.
            	matchPattern = Pattern.compile(this.identifier + "[\\.]?[0-9]?[0-9]?");
            }
        }
    }

}
