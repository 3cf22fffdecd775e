#version 150
uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform int HasSceneDepth;
uniform vec2 SceneSize;
uniform vec2 ScreenOrigin;
in vec4 vertexColor;
out vec4 fragColor;
void main() {
    if (HasSceneDepth != 0) {
        float depth = texture(Sampler0, (gl_FragCoord.xy - ScreenOrigin) / SceneSize).r;
        if (gl_FragCoord.z > depth) discard;
    }
    fragColor = vec4(1.0, 1.0, 1.0, vertexColor.a) * ColorModulator;
}
