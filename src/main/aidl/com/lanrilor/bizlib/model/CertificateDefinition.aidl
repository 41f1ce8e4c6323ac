package com.lanrilor.bizlib.model;

parcelable CertificateDefinition;
