package com.dalretec.kfg2;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Permission name equals the package name plus ".C2D_MESSAGE".
   */
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.dalretec.kfg2.C2D_MESSAGE";
  }
}
