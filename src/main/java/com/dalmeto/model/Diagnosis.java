/*
 * Pairs a LocalDate with an Icd10 code. The code can be replaced through setIcd10, but the date
 * cannot. The nested Builder collects both values fluently before constructing.
 */
package com.dalmeto.model;

import java.time.LocalDate;

import javax.annotation.Nonnull;

public final class Diagnosis{
    private LocalDate diagnosisDate;
    private Icd10 icd10;
    private boolean deleted = false;

    public Diagnosis(@Nonnull  final LocalDate diagnosisDate, @Nonnull  final Icd10 icd10){
        this.diagnosisDate = diagnosisDate;
        this.icd10 = icd10;
    }

    public @Nonnull LocalDate getDiagnosisDate(){
        return diagnosisDate;
    }

    public @Nonnull Icd10 getIcd10(){
        return icd10;
    }

    public void setIcd10(@Nonnull Icd10 value) {
    	icd10 = value;
	}

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LocalDate diagnosisDate;
        private Icd10 icd10;

        @Nonnull
        public Builder diagnosisDate(@Nonnull final LocalDate diagnosisDate) {
            this.diagnosisDate = diagnosisDate;
            return this;
        }

        @Nonnull
        public Builder icd10(@Nonnull final Icd10 icd10) {
            this.icd10 = icd10;
            return this;
        }

        /**
         * Nothing is checked here: a field never set reaches the constructor as null despite the
         * annotations.
         */
        @Nonnull
        public Diagnosis build() {
            return new Diagnosis(diagnosisDate, icd10);
        }
    }
}
