package expo.modules.mtwear;

public final class R {
  private R() {}
}
